package com.torlelor.Junglesounds;

/**
 * Used when no track info is available: the same dialog sequence as Audio225691$17 with a null
 * result, except that access$4700 runs before the fields are filled.
 */
final class Audio225691$18 implements Runnable {

	Audio225691$18(final Audio225691 a, final AudioItem b) {
		super();
		this.audio = a;
		this.item = b;
	}

	@Override
	public void run() {
		this.audio.removeDialog(3);
		Audio225691.access$4500(this.audio);
		Audio225691.access$4700(this.audio);

		this.audio.infoTitle = this.item.title;

		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoYear = "";

		this.audio.infoComment = "";
		this.audio.infoDescription = this.item.description;

		Audio225691.access$4300(this.audio);

		this.audio.infoDialogRequested = true;

		this.audio.showDialog(2);
	}

	final Audio225691		audio;
	final AudioItem	item;
}
