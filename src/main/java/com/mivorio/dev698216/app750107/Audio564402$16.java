package com.mivorio.dev698216.app750107;

final class Audio564402$16 implements HtmlTrackInfoTask.DownloadListener {
	final Audio564402 audio;
	final AudioItem item;

	Audio564402$16(Audio564402 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	// Use result to show track info
	@Override
	public final void onResult(TrackMetadata result) {
		this.audio.showTrackInfo(this.item, result);
	}

	// Remember the URL that failed with these error codes
	@Override
	public final void onError(String url, int lastResponseCode) {
		// Only response codes -3 and -1 keep the URL. Any other error is dropped.
		if (lastResponseCode != -3 && lastResponseCode != -1) {
			return;
		}
		// Overwrites any URL kept from an earlier error.
		audio.lastBadHtml = url;
	}
}
