package com.mivorio.dev698216.app750107;

/**
 * Result listener for a track-info request on one AudioItem.
 */
final class Audio564393$16
	implements HtmlTrackInfoTask.DownloadListener {
final Audio564393 this$0;
final AudioItem val$item;

Audio564393$16(Audio564393 activity,
		AudioItem item) {
	this.this$0 = activity;
	this.val$item = item;
	return;
}

@Override
public final void onResult(TrackMetadata info) {
	this.this$0.showTrackInfoDialog(this.val$item, info);
	return;
}

@Override
public final void onError(String url, int errorCode) {
	// Only codes -3 and -1 keep the URL. Any other error code is dropped.
	if ((errorCode == -3) || (errorCode == -1)) {
		this.this$0.lastTrackInfoHtml = url;
	}
	return;
}
}
