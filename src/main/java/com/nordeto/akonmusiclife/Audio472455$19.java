package com.nordeto.akonmusiclife;

import android.widget.Toast;

final class Audio472455$19 implements Runnable {
	final Audio472455 audio;

	Audio472455$19(Audio472455 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
