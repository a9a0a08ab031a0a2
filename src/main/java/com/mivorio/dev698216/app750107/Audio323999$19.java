/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev698216.app750107;

import android.widget.Toast;

final class Audio323999$19 implements Runnable {

	final Audio323999 this$0;
	
	Audio323999$19(Audio323999 audio323999) {
		this$0 = audio323999;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
