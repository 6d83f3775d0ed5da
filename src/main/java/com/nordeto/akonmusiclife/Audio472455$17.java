package com.nordeto.akonmusiclife;

final class Audio472455$17 implements MetadataCallback {
	final Audio472455 audio;
	final AudioItem item;
	
	Audio472455$17 (Audio472455 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
    public final void onMetadata(TrackInfo trackInfo) {
    	audio.removeDialog(3);
    	this.audio.removeInfoDialog();
    	// Title and path always come from the item, and the comment is always cleared.
    	this.audio.trackTitle = this.item.title;
       if(trackInfo != null) {
    	   audio.trackArtist = trackInfo.artist;
    	   audio.trackAlbum = trackInfo.album;
    	   audio.trackGenre = trackInfo.genre;
    	  
       } else {
    	   audio.trackArtist = "";
    	   audio.trackAlbum = "";
    	   audio.trackGenre = "";
       }

       audio.trackComment = "";
       audio.trackPath = this.item.path;
       audio.checkForStream();
       audio.showingTrackInfo = true;
       audio.updateTrackInfoMenu();
       audio.showDialog(2);
    }

}
