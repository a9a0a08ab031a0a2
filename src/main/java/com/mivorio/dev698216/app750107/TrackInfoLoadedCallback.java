package com.mivorio.dev698216.app750107;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio324485 activity;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio324485 activity2, AudioItem item2) {
        activity = activity2;
        item = item2;
    }

    /**
     * Closes dialog 3 and shows dialog 2. A null result leaves artist, album and year empty rather
     * than null, and shoutcast is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo track_info) {
        activity.removeDialog(3);
        Audio324485.access$5300(activity);
        activity.trackInfoTitle = item.title;
        if (track_info != null) {
            activity.trackInfoArtist = track_info.artist;
            activity.trackInfoAlbum = track_info.album;
            activity.trackInfoYear = track_info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio324485.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio324485.access$5500(activity);
        activity.showDialog(2);
    }
}
