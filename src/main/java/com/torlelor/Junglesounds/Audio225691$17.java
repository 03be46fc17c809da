package com.torlelor.Junglesounds;

final class Audio225691$17 implements TrackInfoListener {

	Audio225691$17(final Audio225691 a, final AudioItem b) {
		super();
		this.audio = a;
		this.item = b;
	}

	@Override
	public void onTrackInfo(final TrackInfo result) {
		this.audio.removeDialog(3);
		Audio225691.access$4500(this.audio);

		// Title and description always come from the item, never from result.
		this.audio.infoTitle = this.item.title;

		if (result != null) {
			this.audio.infoArtist = result.artist;
			this.audio.infoAlbum = result.album;
			this.audio.infoYear = result.year;
		} else {
			// A null result leaves artist, album and year empty rather than null.
			this.audio.infoArtist = "";
			this.audio.infoAlbum = "";
			this.audio.infoYear = "";
		}

		this.audio.infoComment = "";
		this.audio.infoDescription = this.item.description;

		Audio225691.access$4300(this.audio);

		this.audio.infoDialogRequested = true;

		Audio225691.access$4700(this.audio);
		this.audio.showDialog(2);
	}

	final Audio225691		audio;
	final AudioItem	item;
}
