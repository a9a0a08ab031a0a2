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
		// Same display as the track-info callback, but with artist, album, year and shoutcast all
		// blank.
		this$0.removeDialog(3);
		Audio323999.access$5300(this$0);
		Audio323999.access$5500(this$0);
		// Title and description always come from the captured item.
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio323999.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
