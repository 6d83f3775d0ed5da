package com.nordeto.akonmusiclife;

/**
 * Passes download results to Audio472461 and records the album sha.
 */
final class AudioDownloadListener implements ItemRequest.ItemCallback {

    final Audio472461 audio;
    final AudioItem item;

    AudioDownloadListener(final Audio472461 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final OperationResult result) {
        this.audio.onDownloadResult(this.item, result);
    }

    @Override
    public final void onError(final String sha, final int op) {
        // Only ops -3 and -1 update albumSha. Other ops are ignored.
        if (op == -3 || op == -1) {
            this.audio.albumSha = sha;
        }
    }
}
