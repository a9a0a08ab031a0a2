package com.mivorio.dev698216.app750107;

final class Audio323999$16 implements HtmlTrackInfoTask.DownloadListener {

	final Audio323999 this$0;
	final AudioItem val$item;
	
	Audio323999$16(Audio323999 audio323999, AudioItem audioitem) {
		this$0 = audio323999;
		this.val$item = audioitem;
	}
	
	@Override
	public final void onResult(TrackMetadata metadata) {
		// Forwards the metadata together with the item captured when the download started.
		this$0.showTrackInfo(val$item, metadata);
	}
	
	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -1 and -3 keep the URL in lastBadHtml. All other codes are ignored.
		switch (errorCode) {
			default:
				return;
			case -1:
			case -3:
				this$0.lastBadHtml = url;
				return;
		}
	}
}
