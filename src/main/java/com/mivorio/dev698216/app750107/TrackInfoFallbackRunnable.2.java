package com.mivorio.dev698216.app750107;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio324485 activity;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio324485 activity2, AudioItem item2) {
        activity = activity2;
        item = item2;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio324485.access$5300(activity);
        Audio324485.access$5500(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio324485.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
