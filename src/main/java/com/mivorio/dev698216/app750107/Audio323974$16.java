package com.mivorio.dev698216.app750107;

/**
 * Passes track info downloaded for one item on to the owning activity.
 */
final class Audio323974$16 implements HtmlTrackInfoTask.DownloadListener {
    final Audio323974 owner;
    final AudioItem item;

    Audio323974$16(Audio323974 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        owner.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 keep the stream URL in lastBadHtml. Other errors are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = url;
        }
    }
}
