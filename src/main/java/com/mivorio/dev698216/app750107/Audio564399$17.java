/*
 * Handles a track-info lookup result for one item: it closes dialog 3, stops the blinking and the
 * progress refresh, and fills the activity's track-info fields from the item and the result,
 * leaving artist, album and year blank when the result is null. It then refreshes the views and
 * shows dialog 2.
 */
package com.mivorio.dev698216.app750107;

final class Audio564399$17 implements TrackInfoListener {

    Audio564399$17(Audio564399 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
      audio.removeDialog(3);
      audio.stopBlinking();
      audio.trackInfoTitle = item.title;
      if (trackInfo != null) {
	      audio.trackInfoArtist = trackInfo.artist;
	      audio.trackInfoAlbum = trackInfo.album;
	      audio.trackInfoYear = trackInfo.year;
      } else {
	      audio.trackInfoArtist = "";
	      audio.trackInfoAlbum = "";
	      audio.trackInfoYear = "";
      }
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.updateTrackInfoViews();
      audio.showingTrackInfo = true;
      audio.stopRefreshProgress();
      audio.showDialog(2);
    }

    final Audio564399 audio;
    final AudioItem item;

}
