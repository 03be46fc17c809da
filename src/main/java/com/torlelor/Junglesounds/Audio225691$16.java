package com.torlelor.Junglesounds;

/**
 * Passes playlist load results for one item back to the activity.
 */
final class Audio225691$16 implements PlaylistLoadTask.Listener {

	Audio225691$16(final Audio225691 a, final AudioItem b) {
		super();
		this.audio = a;
		this.item = b;
	}

	@Override
	public void onStreamInfo(final StreamInfo streamInfo) {
		Audio225691.access$2900(this.audio, this.item, streamInfo);
	}

	@Override
	public void onError(final String html, final int status) {
		// keep the response text for these error codes
		if (status == -3 || status == -1) {
			// Only statuses -3 and -1 store the html; any other error is dropped.
			this.audio.lastBadHtml = html;
		}
	}

	final Audio225691		audio;
	final AudioItem	item;
}
