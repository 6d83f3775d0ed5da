package com.nordeto.akonmusiclife;

final class Audio472457$17 implements MetadataCallback {
	final Audio472457 activity;
	final AudioItem item;
	
	Audio472457$17(Audio472457 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	//-------------------------------------------------------------------------------
	// MetadataCallback
	//-------------------------------------------------------------------------------
	@Override
	public final void onMetadata(TrackInfo ti) {
		activity.removeDialog(3);
		activity.removeInfoDialog();
		
		activity.itemTitle = item.title;
		// A null TrackInfo clears artist, album and genre to empty strings, so values from an
		// earlier item do not carry over.
		if (ti != null) {
			activity.trackArtist = ti.artist;
			activity.trackAlbum = ti.album;
			activity.trackGenre = ti.genre;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
		}
		
		// The comment field is always cleared, whether or not track info arrived.
		activity.trackComment = "";
		activity.itemDescription = item.description;
		
		activity.checkForStream();
		activity.itemDialogRequested = true;
		activity.updateTrackInfoMenu();
		
		activity.showDialog(2);
	}
}
