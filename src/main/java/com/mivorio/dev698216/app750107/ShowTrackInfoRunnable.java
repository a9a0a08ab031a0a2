/*
 * Shows the info dialog for a track using only the item's title and description: it closes dialog
 * 3, stops blinking and refresh progress, blanks the other track fields, refreshes them, then
 * opens dialog 2.
 */
package com.mivorio.dev698216.app750107;

final class ShowTrackInfoRunnable
  implements Runnable
{
  final Audio324004 audio;
  final AudioItem item;
  
  ShowTrackInfoRunnable(Audio324004 owner, AudioItem audioItem)
  {
    audio = owner;
    item = audioItem;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.stopBlinking();
    audio.dismissRefreshProgress();
    audio.trackTitle = item.title;
    audio.trackArtist = "";
    audio.trackAlbum = "";
    audio.trackYear = "";
    audio.trackShoutcast = "";
    audio.trackDescription = item.description;
    audio.updateTrackInfoFields();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
