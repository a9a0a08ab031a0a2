package com.mivorio.dev698216.app750107;

/**
 * Passes downloaded metadata for one item back to its owner.
 */
final class TrackMetadataDownloadListener implements HtmlTrackInfoTask.DownloadListener {
    Audio564584 owner;
    AudioItem item;

    TrackMetadataDownloadListener(Audio564584 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        owner.processTrackMetadata(item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the html in lastBadHtml. All other errors are ignored.
        if ((errorCode == -3) || (errorCode == -1)) {
            owner.lastBadHtml = html;
        }
    }
}
