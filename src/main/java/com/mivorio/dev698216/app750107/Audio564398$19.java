/*
 * Removes dialog 3 and shows a Toast with the unable_to_get_track_info text; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev698216.app750107;

import android.widget.Toast;

final class Audio564398$19 implements Runnable {
	final Audio564398 activity;

	Audio564398$19(Audio564398 audio564398activity) {
		activity = audio564398activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
