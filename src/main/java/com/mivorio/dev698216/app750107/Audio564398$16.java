/*
 * Forwards the results of a track-info download for the captured item to its activity. Metadata is
 * passed to Audio564398.showTrackInfo, and URLs that fail with certain codes are recorded.
 */
package com.mivorio.dev698216.app750107;

final class Audio564398$16 implements HtmlTrackInfoTask.DownloadListener {
	final Audio564398 activity;
	final AudioItem item;

	Audio564398$16(Audio564398 audio564398activity, AudioItem audioitem) {
		activity = audio564398activity;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackMetadata tracksmetadata) {
		Audio564398.showTrackInfo(activity, item, tracksmetadata);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Codes -3 and -1 keep the URL in lastBadHtml; every other code is ignored.
		switch (errorCode) {
		case -3:
		case -1:
			activity.lastBadHtml = url;
			return;
		default:
			return;
		}
	}
}
