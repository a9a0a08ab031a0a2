/*
 * Runnable that shows the track-info dialog with only the item's title and description, blanking
 * artist, album, year and shoutcast.
 */
package com.mivorio.dev698216.app750107;

final class Audio564402$18 implements Runnable {
	final Audio564402 audio;
	final AudioItem item;

	Audio564402$18(Audio564402 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.stopBlinking();
		
		this.audio.stopRefreshProgress();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		// The fields are set before this refresh so the views read the new values, and the dialog
		// is shown only afterwards.
		this.audio.updateTrackInfoViews();

		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
