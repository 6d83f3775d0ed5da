/*
 * Runnable that removes dialog 3 and shows a long toast with unable_to_get_track_info, using the
 * Audio472461 as its Context.
 */
package com.nordeto.akonmusiclife;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio472461 audio;

    TrackInfoErrorRunnable(final Audio472461 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
