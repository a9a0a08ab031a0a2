/*
 * Fills the activity's track info fields from an audio item and optional looked-up info, then
 * swaps the activity's dialogs.
 */
package com.mivorio.dev698216.app750107;

/**
 * Callback that shows the track info dialog for an audio item.
 */
final class Audio564587$17 implements TrackInfoListener {
    final Audio564587 this$0;
    final AudioItem audioItem;

    Audio564587$17(Audio564587 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed and the state reset before filling, so no values from an earlier
        // item remain.
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();

        this$0.trackInfoTitle = audioItem.title;
        // With null info, artist, album and year are set to empty strings rather than left as they
        // were.
        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = audioItem.description;
        this$0.updateTrackInfoViews();
        // The flag is set before showDialog(2).
        this$0.showingTrackInfo = true;
        this$0.stopRefreshSpinner();
        this$0.showDialog(2);
    }
}
