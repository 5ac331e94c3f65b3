package com.Belrario.dirchihaja;

/**
 * Fallback that opens dialog 2 without looked-up details. Artist, album, genre and comment are
 * blank, and only title and location come from the item.
 */
final class Audioplayer_1580673050_b1e87e7e74$18 implements Runnable {
	final Audioplayer_1580673050_b1e87e7e74 this$0;
	final AudioItem val$item;

	Audioplayer_1580673050_b1e87e7e74$18(Audioplayer_1580673050_b1e87e7e74 activity,
			AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audioplayer_1580673050_b1e87e7e74.access$5300(this$0);
		Audioplayer_1580673050_b1e87e7e74.access$5500(this$0);
		// show the dialog with only the item's own title and location
		this$0.trackTitle = val$item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackGenre = "";
		this$0.trackComment = "";
		this$0.trackLocation = val$item.location;
		Audioplayer_1580673050_b1e87e7e74.access$5100(this$0);
		this$0.trackInfoShown = true;
		this$0.showDialog(2);
	}
}
