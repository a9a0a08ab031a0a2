/*
 * Callback for fetched track info: it copies the item's title and description plus the result's
 * artist, album and year into the track-info fields on audio, refreshes the views, and shows
 * dialog 2.
 */
package com.mivorio.dev698216.app750107;

final class Audio564402$17 implements TrackInfoListener {
	final Audio564402 audio;
	final AudioItem item;

	Audio564402$17(Audio564402 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	// Use result to show track info
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		this.audio.stopBlinking();
		
		audio.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, but artist, album and year are set to empty
		// strings so values left from an earlier track are not shown.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoViews();
		
		this.audio.showingTrackInfo = true;
		this.audio.stopRefreshProgress();
		this.audio.showDialog(2);
	}
}
