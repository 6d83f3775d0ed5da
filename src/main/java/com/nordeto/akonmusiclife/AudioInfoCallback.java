/*
 * MetadataCallback that fills the Audio472461 edit fields from the item's path and type and from
 * the TrackInfo, then shows dialog 2. Unlike AudioDialogRunnable, it refreshes the track info menu
 * after the fields are set.
 */
package com.nordeto.akonmusiclife;

final class AudioInfoCallback implements MetadataCallback {

    final Audio472461 audio;
    final AudioItem item;

    AudioInfoCallback(final Audio472461 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackInfo info) {
        this.audio.removeDialog(3);
        this.audio.removeInfoDialog();
        this.audio.editUrl = item.path;
        // A null info still opens the dialog, with title, artist and album blank.
        if (null != info) {
            this.audio.editTitle = info.title;
            this.audio.editArtist = info.artist;
            this.audio.editAlbum = info.album;
        } else {
            this.audio.editTitle = "";
            this.audio.editArtist = "";
            this.audio.editAlbum = "";
        }
        this.audio.editComment = "";
        this.audio.editType = item.type;
        this.audio.checkForStream();
        this.audio.editInfoPending = true;
        this.audio.updateTrackInfoMenu();
        this.audio.showDialog(2);
    }

}
