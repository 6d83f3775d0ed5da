package com.nordeto.akonmusiclife;

/**
 * This is the same setup as the metadata callback, with every track field empty. Here the menu
 * update runs before the fields are set rather than after.
 */
final class Audio472457$18 implements Runnable{
	final Audio472457 activity;
	final AudioItem item;
	
	Audio472457$18(Audio472457 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	//-------------------------------------------------------------------------------
	// Runnable
	//-------------------------------------------------------------------------------
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.removeInfoDialog();
		activity.updateTrackInfoMenu();
		
		activity.itemTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackComment = "";
		activity.itemDescription = item.description;
		
		activity.checkForStream();
		activity.itemDialogRequested = true;
		
		activity.showDialog(2);
	}
}
