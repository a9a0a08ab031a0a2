package com.mivorio.dev698216.app750107;

/**
 * Shows the track info dialog for an audio item without extra track info.
 */
final class Audio564587$18 implements Runnable {
    final Audio564587 this$0;
    final AudioItem audioItem;

    Audio564587$18(Audio564587 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Unlike the TrackInfoCallback path, the spinner stops here before the fields are filled.
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();
        this$0.stopRefreshSpinner();
        this$0.trackInfoTitle = audioItem.title;
        // These are the same empty values the TrackInfoCallback uses when info is null.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = audioItem.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
