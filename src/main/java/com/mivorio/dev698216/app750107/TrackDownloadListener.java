package com.mivorio.dev698216.app750107;

/**
 * Forwards parsed track info to the activity and keeps the URL of failed downloads.
 */
final class TrackDownloadListener
  implements HtmlTrackInfoTask.DownloadListener
{
  final Audio324004 audio;
  final AudioItem item;
  
  TrackDownloadListener(Audio324004 owner, AudioItem audioItem)
  {
    audio = owner;
    item = audioItem;
  }
  
  @Override
  public final void onResult(TrackMetadata metadata)
  {
    audio.showTrackInfo(item, metadata);
  }
  
  @Override
  public final void onError(String url, int errorCode)
  {
    // Only codes -3 and -1 store the URL. Other results are ignored.
    if ((errorCode == -3) || (errorCode == -1)) {
      audio.lastBad7Html = url;
    }
  }
}
