/*
 * Fills the owner's track-info fields for one item from a lookup result, leaving artist, album and
 * year empty when the result is null. It then refreshes the views and shows dialog 2.
 */
package com.mivorio.dev698216.app750107;

final class Audio323999$17 implements TrackInfoListener {

	final Audio323999 this$0;
	final AudioItem val$item;
	
	Audio323999$17(Audio323999 audio323999, AudioItem audioitem) {
		this$0 = audio323999;
		this.val$item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.resetTrackInfoState();
		this$0.trackInfoTitle = val$item.title;
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// The shoutcast field is cleared whether or not a result arrived.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.stopTitleBlink();
		this$0.showDialog(2);
	}
}
