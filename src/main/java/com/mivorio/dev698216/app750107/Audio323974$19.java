/*
 * Closes dialog 3 and shows a long toast (duration 1) saying the track info could not be fetched.
 */
package com.mivorio.dev698216.app750107;

import android.widget.Toast;

final class Audio323974$19 implements Runnable {
    final Audio323974 owner;

    Audio323974$19(Audio323974 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
