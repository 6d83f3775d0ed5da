package com.nordeto.akonmusiclife;

final class Audio471013$17 implements MetadataCallback {
	final Audio471013 owner;
	final AudioItem item;
	
	Audio471013$17(Audio471013 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackInfo trackMetadata) {
		this.owner.removeDialog(3);
		
		this.owner.removeInfoDialog();
		
		this.owner.trackName = this.item.title;
		
		// A null metadata result still completes the track: album, artist and genre become empty
		// strings, never null.
		if (trackMetadata != null) {
			this.owner.album = trackMetadata.album;
			this.owner.artist = trackMetadata.artist;
			this.owner.genre = trackMetadata.genre;
		} else {
			this.owner.album = "";
			this.owner.artist = "";
			this.owner.genre = "";
		}
		
		this.owner.extra = "";
		this.owner.path = this.item.path;
		
		this.owner.checkForStream();
		
		// ready is set only after every track field and the stream check have run.
		this.owner.ready = true;
		
		this.owner.updateTrackInfoMenu();
		this.owner.showDialog(2);
	}
}
