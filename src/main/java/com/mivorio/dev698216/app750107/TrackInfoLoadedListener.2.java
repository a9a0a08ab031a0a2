package com.mivorio.dev698216.app750107;

/**
 * Fills the owner's track-info fields for one item, then shows dialog 2.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
    Audio564584 owner;
    AudioItem item;

    TrackInfoLoadedListener(Audio564584 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.dismissTrackInfoDialog();

        owner.trackInfoTitle = item.title;

        // A null trackInfo clears artist, album and year to empty strings instead of leaving
        // earlier values.
        if (null != trackInfo) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        // The details must be built before showDialog so the dialog shows these fields.
        owner.buildTrackInfoDetails();
        owner.showingTrackInfo = true;
        owner.invalidateOptionsMenu();
        owner.showDialog(2);
    }
}
