package com.nordeto.akonmusiclife;

final class Audio471013$18 implements Runnable {
	final Audio471013 owner;
	final AudioItem item;
	
	Audio471013$18(Audio471013 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		
		this.owner.removeInfoDialog();
		
		this.owner.updateTrackInfoMenu();
		
		// This path never reads metadata, so album, artist, genre and extra are always cleared.
		this.owner.trackName = this.item.title;
		this.owner.album = "";
		this.owner.artist = "";
		this.owner.genre = "";
		this.owner.extra = "";
		this.owner.path = this.item.path;
		
		this.owner.checkForStream();
		
		this.owner.ready = true;
		this.owner.showDialog(2);
	}
}
