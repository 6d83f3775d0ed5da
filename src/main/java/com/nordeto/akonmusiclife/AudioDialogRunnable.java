/*
 * Runnable that removes dialog 3 and the info dialog on an Audio472461, refreshes the track info
 * menu, fills the edit fields from the AudioItem's path and type with blank title, artist, album
 * and comment, then shows dialog 2.
 */
package com.nordeto.akonmusiclife;

final class AudioDialogRunnable implements Runnable {

    final Audio472461 audio;
    final AudioItem item;

    AudioDialogRunnable(final Audio472461 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.removeInfoDialog();
        this.audio.updateTrackInfoMenu();
        this.audio.editUrl = item.path;
        this.audio.editTitle = "";
        this.audio.editArtist = "";
        this.audio.editAlbum = "";
        this.audio.editComment = "";
        this.audio.editType = item.type;
        this.audio.checkForStream();
        this.audio.editInfoPending = true;
        this.audio.showDialog(2);
    }
}
