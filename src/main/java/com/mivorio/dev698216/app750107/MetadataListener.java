package com.mivorio.dev698216.app750107;

final class MetadataListener implements HtmlTrackInfoTask.DownloadListener {

    final Audio323969 owner;
    final AudioItem item;

    MetadataListener(Audio323969 audio323969, AudioItem item) {
        this.owner = audio323969;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        Audio323969.onMetadataReady(owner, item, trackMetadata);
    }

    /**
     * Only reasons -3 and -1 keep the failed HTML in owner.lastBadHtml. All other reasons are
     * ignored.
     */
    @Override
    public final void onMetadataFailed(String html, int reason) {
        switch (reason) {
            default: {
                break;
            }
            case -3:
            case -1: {
                owner.lastBadHtml = html;
                break;
            }
        }
    }
}
