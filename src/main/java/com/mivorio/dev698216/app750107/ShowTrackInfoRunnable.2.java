package com.mivorio.dev698216.app750107;

final class ShowTrackInfoRunnable implements Runnable
{
    private final Audio324118 audio;
    private final AudioItem item;

    ShowTrackInfoRunnable(Audio324118 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // 3: loading dialog, 2: track info dialog
        audio.removeDialog(3);
        audio.cancelUnableToGetTrackInfoPost();
        audio.setTrackInfoOkButton();
        audio.trackInfoTitle = item.title;
        // These fields are blanked so values from a previously shown track never appear. Only
        // title and description come from the item.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.setShoutcastVisible();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
