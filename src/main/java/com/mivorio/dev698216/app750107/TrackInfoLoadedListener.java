package com.mivorio.dev698216.app750107;

final class TrackInfoLoadedListener implements TrackInfoListener
{
    private final Audio324118 audio;
    private final AudioItem item;

    TrackInfoLoadedListener(Audio324118 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // 3: loading dialog, 2: track info dialog
        audio.removeDialog(3);
        audio.cancelUnableToGetTrackInfoPost();
        audio.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog. Artist, album and year are then blanked rather
        // than left from an earlier track.
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always cleared here; only the item's own title and description are shown.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.setShoutcastVisible();
        audio.showingTrackInfo = true;
        audio.setTrackInfoOkButton();
        audio.showDialog(2);
    }
}
