/*
 * Dismisses dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.mivorio.dev698216.app750107;

import android.widget.Toast;

final class Audio564393$19
	implements Runnable {
final Audio564393 this$0;

Audio564393$19(Audio564393 activity) {
	this.this$0 = activity;
	return;
}

@Override
public final void run() {
	this.this$0.removeDialog(3);
	// Duration 1 equals Toast.LENGTH_LONG.
	Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1)
			.show();
	return;
}
}
