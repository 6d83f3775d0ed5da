package com.nordeto.akonmusiclife;

import android.widget.Toast;

final class Audio471013$19 implements Runnable {
	final Audio471013 owner;
	
	Audio471013$19(Audio471013 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 first, then reports the failure as a long toast.
		this.owner.removeDialog(3);
		
		Toast.makeText(this.owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
