package com.mivorio.dev698216.app750107;

/**
 * Listener for the metadata results of an audio item.
 */
final class Audio564587$16 implements HtmlTrackInfoTask.DownloadListener {
    final Audio564587 this$0;
    final AudioItem audioItem;

    Audio564587$16(Audio564587 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata data) {
        // Track data goes straight to the owning activity to be shown for this audio item.
        this$0.showTrackInfo(audioItem, data);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 are recorded.
        if (errorCode == -3 || errorCode == -1) {
            // Each matching error replaces the url stored by an earlier one.
            this$0.lastBadHtml = url;
        }
    }
}
