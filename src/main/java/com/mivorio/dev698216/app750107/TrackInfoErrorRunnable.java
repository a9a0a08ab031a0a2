package com.mivorio.dev698216.app750107;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio323969 owner;

    TrackInfoErrorRunnable(Audio323969 audio323969) {
        this.owner = audio323969;
    }

    @Override
    public final void run() {
        // Drops dialog 3 and reports the failure with a long toast; no info dialog is shown.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
