package com.mivorio.dev698216.app750107;

final class TrackMetadataListener implements MetadataTask.ResultListener
{
    private final Audio324118 audio;
    private final AudioItem item;

    TrackMetadataListener(Audio324118 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackData(TrackData trackData)
    {
        audio.showTrackInfo(item, trackData);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only error codes -1 and -3 keep the returned HTML in lastBadHtml; other codes are
        // ignored.
        switch (errorCode)
        {
            case -3:
            case -1:
                audio.lastBadHtml = html;
        }
    }
}
