package com.mivorio.dev698216.app750107;

/**
 * Shows the track-info dialog with only title and path, used when no tags are available.
 */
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
	Audio564393.resetTrackInfoFields(this.this$0);
	Audio564393.prepareTrackInfoDialog(this.this$0);
	this.this$0.infoTitle = this.val$item.title;
	// Every field except title and path is always blank on this path.
	this.this$0.infoArtist = "";
	this.this$0.infoAlbum = "";
	this.this$0.infoGenre = "";
	this.this$0.infoComment = "";
	this.this$0.infoPath = this.val$item.path;
	Audio564393.updateTrackInfoViews(this.this$0);
	this.this$0.trackInfoReady = true;
	this.this$0.showDialog(2);
	return;
}
}
