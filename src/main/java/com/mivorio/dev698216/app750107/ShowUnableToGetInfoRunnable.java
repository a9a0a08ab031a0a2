package com.mivorio.dev698216.app750107;

import android.widget.Toast;

final class ShowUnableToGetInfoRunnable implements Runnable
{
    private final Audio324118 audio;

    ShowUnableToGetInfoRunnable(Audio324118 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        // 3: loading dialog
        audio.removeDialog(3);
        // Long toast after the loading dialog is removed; no track info dialog is opened.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
