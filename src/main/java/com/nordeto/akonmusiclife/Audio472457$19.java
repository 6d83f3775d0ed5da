package com.nordeto.akonmusiclife;

import android.widget.Toast;

final class Audio472457$19 implements Runnable{
	final Audio472457 activity;
	
	Audio472457$19(Audio472457 activity) {
		this.activity = activity;
	}
	
	//-------------------------------------------------------------------------------
	// Runnable
	//-------------------------------------------------------------------------------
	
	@Override
	public final void run() {
		// Dialog 3 is removed first, as in the other callbacks, so it does not stay open when the
		// toast shows.
		activity.removeDialog(3);
		
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
