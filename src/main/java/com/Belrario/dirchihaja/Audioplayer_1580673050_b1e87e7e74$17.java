package com.Belrario.dirchihaja;

/**
 * Track-info callback. It always closes dialog 3 and opens dialog 2, with title and location taken
 * from the item and not from trackInfo.
 */
final class Audioplayer_1580673050_b1e87e7e74$17 implements TrackInfoCallback {
	final Audioplayer_1580673050_b1e87e7e74 this$0;
	final AudioItem val$item;

	Audioplayer_1580673050_b1e87e7e74$17(Audioplayer_1580673050_b1e87e7e74 activity,
			AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		Audioplayer_1580673050_b1e87e7e74.access$5300(this$0);
		this$0.trackTitle = val$item.title;
		// fill in the looked-up details, or leave them empty
		if (trackInfo != null) {
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackGenre = trackInfo.genre;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackGenre = "";
		}
		// The comment is cleared even when trackInfo is present.
		this$0.trackComment = "";
		this$0.trackLocation = val$item.location;
		Audioplayer_1580673050_b1e87e7e74.access$5100(this$0);
		// All track fields are set before showDialog(2) is called.
		this$0.trackInfoShown = true;
		Audioplayer_1580673050_b1e87e7e74.access$5500(this$0);
		this$0.showDialog(2);
	}
}
