/*
 * Receives looked-up track info and shows it in the activity's info dialog: title and description
 * come from the item, and artist, album and year come from trackInfo, or are blank when it is
 * null. The fields are refreshed before dialog 3 is swapped for dialog 2.
 */
package com.mivorio.dev698216.app750107;

final class TrackInfoLoadListener
  implements TrackInfoListener
{
  final Audio324004 audio;
  final AudioItem item;
  
  TrackInfoLoadListener(Audio324004 owner, AudioItem audioItem)
  {
    audio = owner;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    audio.removeDialog(3);
    audio.stopBlinking();
    audio.trackTitle = item.title;
    if (trackInfo != null)
    {
      audio.trackArtist = trackInfo.artist;
      audio.trackAlbum = trackInfo.album;
      audio.trackYear = trackInfo.year;
    }
    else
    {
      audio.trackArtist = "";
      audio.trackAlbum = "";
      audio.trackYear = "";
    }
    audio.trackShoutcast = "";
    audio.trackDescription = item.description;
    audio.updateTrackInfoFields();
    audio.showingTrackInfo = true;
    audio.dismissRefreshProgress();
    audio.showDialog(2);
  }
}
