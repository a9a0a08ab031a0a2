package com.mivorio.dev698216.app750107;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast, leaving the track-info fields untouched.
 */
final class TrackInfoErrorRunnable implements Runnable {
    Audio564584 owner;

    TrackInfoErrorRunnable(Audio564584 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
