package com.mivorio.dev698216.app750107;

/**
 * Shows track info using only the item's title and description; artist, album, year and shoutcast
 * are cleared.
 */
final class ShowTrackInfoRunnable implements Runnable {
    AudioItem item;
    Audio564584 owner;

    ShowTrackInfoRunnable(Audio564584 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.dismissTrackInfoDialog();
        owner.invalidateOptionsMenu();

        owner.trackInfoTitle = item.title;

        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.buildTrackInfoDetails();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
