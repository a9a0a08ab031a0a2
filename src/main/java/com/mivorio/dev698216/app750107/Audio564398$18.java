/*
 * Shows dialog 2 with only the item's title and description after removing dialog 3 and clearing
 * earlier state. The artist, album, year and shoutcast fields are set to empty strings.
 */
package com.mivorio.dev698216.app750107;

final class Audio564398$18 implements Runnable {
	final Audio564398 activity;
	final AudioItem item;

	Audio564398$18(Audio564398 audio564398activity, AudioItem audioitem) {
		activity = audio564398activity;
		item = audioitem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio564398.clearTrackInfoState(activity);
		Audio564398.refreshTrackInfoFields(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio564398.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
