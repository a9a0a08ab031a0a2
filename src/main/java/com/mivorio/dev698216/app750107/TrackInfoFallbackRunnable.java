package com.mivorio.dev698216.app750107;

final class TrackInfoFallbackRunnable implements Runnable {

    final Audio323969 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio323969 audio323969, AudioItem item) {
        this.owner = audio323969;
        this.item = item;
    }

    @Override
    public final void run() {

        // Shows only the item's own title and description. Here the dialog is prepared before the
        // fields are filled in.
        owner.removeDialog(3);
        Audio323969.resetTrackInfoState(owner);
        Audio323969.prepareTrackInfoDialog(owner);

        // set up fallback values
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio323969.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
