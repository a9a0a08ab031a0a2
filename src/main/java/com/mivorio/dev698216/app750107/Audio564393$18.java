/*
 * Shows the track-info dialog with only the item's title and description, leaving the artist,
 * album, year and shoutcast fields empty.
 */
package com.mivorio.dev698216.app750107;

final class Audio564393$18
	implements Runnable {
final Audio564393 this$0;
final AudioItem val$item;

Audio564393$18(Audio564393 activity,
		AudioItem item) {
	this.this$0 = activity;
	this.val$item = item;
	return;
}

@Override
public final void run() {
	this.this$0.removeDialog(3);
	this.this$0.resetTrackInfoState();
	// Blinking starts here, before the fields are set, while the tag listener starts it after
	// updating the views.
	this.this$0.startTitleBlink();
	this.this$0.trackInfoTitle = this.val$item.title;
	this.this$0.trackInfoArtist = "";
	this.this$0.trackInfoAlbum = "";
	this.this$0.trackInfoYear = "";
	this.this$0.trackInfoShoutcast = "";
	this.this$0.trackInfoDescription = this.val$item.description;
	this.this$0.updateTrackInfoViews();
	this.this$0.showingTrackInfo = true;
	this.this$0.showDialog(2);
	return;
}
}
