package com.nordeto.akonmusiclife;

/**
 * Passes track info results to Audio472461 and records the error message.
 */
final class AudioRequestListener implements ItemRequest.ItemCallback {

    final Audio472461 audio;
    final AudioItem item;

    AudioRequestListener(final Audio472461 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final OperationResult result) {
        this.audio.onItemResult(this.item, result);
    }

    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 update errorMessage. Other codes are ignored.
        if (code == -3 || code == -1) {
            this.audio.errorMessage = message;
        }
    }
}
