/*
 * Shows dialog 2 for one item using only its title and description. Every other track-info field
 * is left empty and the title blink is stopped.
 */
package com.mivorio.dev698216.app750107;

final class Audio323999$18 implements Runnable {

	final Audio323999 this$0;
	final AudioItem val$item;
	
	Audio323999$18(Audio323999 audio323999, AudioItem audioitem) {
		this$0 = audio323999;
		this.val$item = audioitem;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.resetTrackInfoState();
		this$0.stopTitleBlink();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
