package com.nordeto.akonmusiclife;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Downloads a file over HTTP, reporting its progress to a listener that can stop it. */
final class HttpDownloader {
    interface DownloadListener {
        void setTotalBytes(long totalBytes);

        int getBufferSize();

        /** Called after each chunk; returning true stops the download and removes the file. */
        boolean onProgress(long progressBytes);
    }

    private HttpDownloader() {
    }

    /**
     * GETs fromUri into file. A non-2xx answer, or a Content-Type listed in noAcceptTypes, throws
     * an IOException saying why, and no file is left.
     */
    static void download(String fromUri, File file, String acceptType,
            Collection<String> noAcceptTypes, DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptType != null) {
                connection.setRequestProperty("Accept", acceptType);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage()
                        + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && noAcceptTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (noAcceptTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }
            listener.setTotalBytes(connection.getContentLength());
            byte[] buffer = new byte[listener.getBufferSize()];
            long progressBytes = 0;
            boolean stopped = false;
            try (InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(file)) {
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    stopped = listener.onProgress(progressBytes);
                }
            } catch (IOException e) {
                file.delete();
                throw e;
            }
            if (stopped) {
                file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
