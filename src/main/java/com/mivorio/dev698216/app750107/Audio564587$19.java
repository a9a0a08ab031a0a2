package com.mivorio.dev698216.app750107;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that no track info could be obtained.
 */
final class Audio564587$19 implements Runnable {
    final Audio564587 this$0;

    Audio564587$19(Audio564587 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the long toast reports the failure.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
