package com.mivorio.dev698216.app750107;

/**
 * Receives the track-info result for one item and shows it on the Audio564399 instance.
 */
final class Audio564399$16 implements HtmlTrackInfoTask.DownloadListener {

    Audio564399$16(Audio564399 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
      // Only codes -3 and -1 keep the URL in lastBadHtml; any other error code is ignored.
      switch (errorCode) {
        case -3:
          // fall through
        case -1:
          audio.lastBadHtml = url;
          break;
      }
    }

    final Audio564399 audio;
    final AudioItem item;

}
