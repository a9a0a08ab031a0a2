package com.mivorio.dev698216.app750107;

/**
 * Fills the track-info fields from tags read for one item, then shows dialog 2.
 */
final class Audio564393$17
	implements TrackTagsListener {
final Audio564393 this$0;
final AudioItem val$item;

Audio564393$17(Audio564393 activity,
		AudioItem item) {
	this.this$0 = activity;
	this.val$item = item;
	return;
}

@Override
public final void onTagsRead(TrackTags tags) {
	this.this$0.removeDialog(3);
	Audio564393.resetTrackInfoFields(this.this$0);
	this.this$0.infoTitle = this.val$item.title;
	// Null tags leave artist, album and genre blank rather than null.
	if (tags != null) {
		this.this$0.infoArtist = tags.artist;
		this.this$0.infoAlbum = tags.album;
		this.this$0.infoGenre = tags.genre;
	} else {
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoGenre = "";
	}
	this.this$0.infoComment = "";
	this.this$0.infoPath = this.val$item.path;
	Audio564393.updateTrackInfoViews(this.this$0);
	// Set before prepareTrackInfoDialog and showDialog so both see the fields as ready.
	this.this$0.trackInfoReady = true;
	Audio564393.prepareTrackInfoDialog(this.this$0);
	this.this$0.showDialog(2);
	return;
}
}
