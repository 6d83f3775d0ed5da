package com.nordeto.akonmusiclife;

final class Audio472452$18 implements Runnable {
	final Audio472452 owner;
	final AudioItem item;
	
	Audio472452$18(Audio472452 owner, AudioItem item) {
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
