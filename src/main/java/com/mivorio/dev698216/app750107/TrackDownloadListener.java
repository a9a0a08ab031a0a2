package com.mivorio.dev698216.app750107;

/**
 * Forwards parsed track info to the activity and keeps the HTML of failed downloads.
 */
final class TrackDownloadListener
  implements HtmlTrackInfoTask.DownloadListener
{
  final Audio324004 audio;
  final AudioItem item;
  
  TrackDownloadListener(Audio324004 paramAudio324004, AudioItem paramAudioItem)
  {
    audio = paramAudio324004;
    item = paramAudioItem;
  }
  
  @Override
  public final void onResult(TrackMetadata paramHtmlTrackInfo)
  {
    audio.showTrackInfo(item, paramHtmlTrackInfo);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 store the HTML. Other results are ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      audio.lastBad7Html = paramString;
    }
  }
}
