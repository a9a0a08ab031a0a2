/*
 * Runnable that removes dialog 3 and shows a long toast (duration 1) saying track info is
 * unavailable.
 */
package com.mivorio.dev698216.app750107;

import android.widget.Toast;

final class Audio564402$19 implements Runnable {
	final Audio564402 audio;

	Audio564402$19(Audio564402 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
