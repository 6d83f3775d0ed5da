package com.nordeto.akonmusiclife;

final class Audio472455$18 implements Runnable {
	final Audio472455 audio;
	final AudioItem item;
	
	Audio472455$18(Audio472455 audio, AudioItem item){
		this.audio = audio;
		this.item = item;
	}

   @Override
   public final void run() {
	   audio.removeDialog(3);
	   audio.removeInfoDialog();
	   audio.updateTrackInfoMenu();
	   audio.trackTitle = this.item.title;
	   audio.trackArtist = "";
	   audio.trackAlbum = "";
	   audio.trackGenre = "";
	   audio.trackComment = "";
	   audio.trackPath = this.item.path;
	   audio.checkForStream();
	   audio.showingTrackInfo = true;
	   audio.showDialog(2);
   }
}
