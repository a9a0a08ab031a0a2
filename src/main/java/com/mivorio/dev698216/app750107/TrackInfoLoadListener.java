package com.mivorio.dev698216.app750107;

final class TrackInfoLoadListener
  implements TrackInfoListener
{
  final Audio324004 audio;
  final AudioItem item;
  
  TrackInfoLoadListener(Audio324004 paramAudio324004, AudioItem paramAudioItem)
  {
    audio = paramAudio324004;
    item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackMetadata)
  {
    audio.removeDialog(3);
    audio.stopBlinking();
    audio.trackTitle = item.title;
    // Null metadata blanks artist, album and year so values from an earlier track are not shown.
    if (paramTrackMetadata != null)
    {
      audio.trackArtist = paramTrackMetadata.artist;
      audio.trackAlbum = paramTrackMetadata.album;
      audio.trackYear = paramTrackMetadata.year;
    }
    else
    {
      audio.trackArtist = "";
      audio.trackAlbum = "";
      audio.trackYear = "";
    }
    audio.trackShoutcast = "";
    audio.trackDescription = item.description;
    // Fields are updated before dialog 2 is shown, so it opens with the current values.
    audio.updateTrackInfoFields();
    audio.showingTrackInfo = true;
    audio.dismissRefreshProgress();
    audio.showDialog(2);
  }
}
