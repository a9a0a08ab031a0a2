/*
 * Once tag data arrives, fills the activity's track-info fields from the item and its tags,
 * dismisses dialog 3 and opens dialog 2.
 */
package com.mivorio.dev698216.app750107;

final class Audio564393$17
	implements TrackInfoListener {
final Audio564393 this$0;
final AudioItem val$item;

Audio564393$17(Audio564393 activity,
		AudioItem item) {
	this.this$0 = activity;
	this.val$item = item;
	return;
}

@Override
public final void onTrackInfo(TrackInfo tags) {
	this.this$0.removeDialog(3);
	this.this$0.resetTrackInfoState();
	this.this$0.trackInfoTitle = this.val$item.title;
	// Null tags still show the dialog, with only the title and description filled.
	if (tags != null) {
		this.this$0.trackInfoArtist = tags.artist;
		this.this$0.trackInfoAlbum = tags.album;
		this.this$0.trackInfoYear = tags.year;
	} else {
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
	}
	this.this$0.trackInfoShoutcast = "";
	this.this$0.trackInfoDescription = this.val$item.description;
	this.this$0.updateTrackInfoViews();
	this.this$0.showingTrackInfo = true;
	this.this$0.startTitleBlink();
	this.this$0.showDialog(2);
	return;
}
}
