/*
 * Handles track info for an item once it arrives. It closes dialog 3 and stops the refresh
 * animation. It then fills the owner's track-info fields from the item and the given TrackInfo,
 * refreshes the views, starts blinking and shows dialog 2.
 */
package com.mivorio.dev698216.app750107;

final class Audio323974$17 implements TrackInfoListener {
    final Audio323974 owner;
    final AudioItem item;

    Audio323974$17(Audio323974 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo leaves artist, album and year as empty strings rather than null.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is cleared on both paths.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.startBlinking();
        owner.showDialog(2);
    }
}
