package com.mivorio.dev698216.app750107;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio324485 activity;

    TrackInfoErrorRunnable(Audio324485 activity2) {
        activity = activity2;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Closes dialog 3 first. The 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
