/*
 * Dismisses dialog 3 of the owning Audio324004 and shows a long toast saying the track info could
 * not be retrieved.
 */
package com.mivorio.dev698216.app750107;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Audio324004 audio;
  
  TrackInfoErrorRunnable(Audio324004 owner)
  {
    audio = owner;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  }
}
