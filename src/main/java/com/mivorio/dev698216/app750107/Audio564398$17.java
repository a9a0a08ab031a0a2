/*
 * Fills the activity's track-info fields when info arrives, then shows dialog 2 after removing
 * dialog 3 and clearing earlier state. The title and description come from the item, and the
 * artist, album and year come from the info, or are empty strings when the info is null.
 */
package com.mivorio.dev698216.app750107;

final class Audio564398$17 implements TrackInfoListener {
	final Audio564398 activity;
	final AudioItem item;

	Audio564398$17(Audio564398 audio564398activity, AudioItem audioitem) {
		activity = audio564398activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		Audio564398.clearTrackInfoState(activity);
		activity.trackInfoTitle = item.title;
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio564398.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Audio564398.refreshTrackInfoFields(activity);
		activity.showDialog(2);
	}
}
