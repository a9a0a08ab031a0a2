/*
 * Shows track info for an item without fetched metadata: it closes dialog 3, stops blinking and
 * progress refresh, sets the title and description from the item, blanks the other fields,
 * refreshes the views and shows dialog 2.
 */
package com.mivorio.dev698216.app750107;

final class Audio564399$18 implements Runnable {

    Audio564399$18(Audio564399 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
      audio.removeDialog(3);
      audio.stopBlinking();
      audio.stopRefreshProgress();
      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.updateTrackInfoViews();
      audio.showingTrackInfo = true;
      audio.showDialog(2);
    }

    final Audio564399 audio;
    final AudioItem item;

}
