/*
 * Shows dialog 2 with only the item's title and description, clearing artist, album, year and
 * shoutcast. Before that it closes dialog 3 and hides both the refresh progress and the title
 * blink.
 */
package com.mivorio.dev698216.app750107;

final class Audio323983$18 implements Runnable {
    final Audio323983 owner;
    final AudioItem item;

    Audio323983$18(Audio323983 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.hideRefreshProgress();
        owner.hideTrackTitleBlink();
        // Fields are set before updateTrackInfoViews so the views show this item.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
