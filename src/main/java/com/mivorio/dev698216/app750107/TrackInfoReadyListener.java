package com.mivorio.dev698216.app750107;

final class TrackInfoReadyListener implements TrackInfoListener {

    final Audio323969 owner;
    final AudioItem item;

    TrackInfoReadyListener(Audio323969 audio323969, AudioItem item) {
        this.owner = audio323969;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves artist, album and
        // year empty. The shoutcast field is always cleared.
        owner.removeDialog(3);
        Audio323969.resetTrackInfoState(owner);

        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio323969.updateTrackInfoViews(owner);
        // The flag is set before the dialog is prepared and shown.
        owner.showingTrackInfo = true;
        Audio323969.prepareTrackInfoDialog(owner);
        owner.showDialog(2);

    }
}
