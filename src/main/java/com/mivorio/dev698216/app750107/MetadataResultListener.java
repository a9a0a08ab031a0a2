package com.mivorio.dev698216.app750107;

final class MetadataResultListener implements TrackDataFetcher.ResultListener {
    final Audio324485 activity;
    final AudioItem item;

    MetadataResultListener(Audio324485 activity2, AudioItem item2) {
        activity = activity2;
        item = item2;
    }

    @Override
    public final void onResult(TrackData trackData) {
        Audio324485.access$3300(activity, item, trackData);
    }

    /**
     * Codes -1 and -3 keep the returned HTML on the activity. Code -2 and any other code are
     * ignored.
     */
    @Override
    public final void onError(String last_bad_html, int error_code) {
        switch (error_code) {
            case -3:
            case -1:
                activity.lastBadHtml = last_bad_html;
                return;
            case -2:
            default:
                return;
        }
    }
}
