package com.Belrario.dirchihaja;

/**
 * Metadata listener bound to one activity and one item. On success it passes that item on with the
 * metadata.
 */
final class Audioplayer_1580673050_b1e87e7e74$16 implements MetadataTask.MetadataListener {
	final Audioplayer_1580673050_b1e87e7e74 this$0;
	final AudioItem val$item;

	Audioplayer_1580673050_b1e87e7e74$16(Audioplayer_1580673050_b1e87e7e74 activity,
			AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackInfo trackMetadata) {
		Audioplayer_1580673050_b1e87e7e74.access$3300(this$0, val$item, trackMetadata);
	}

	/**
	 * Any other error code is ignored and leaves failedMetadataPath unchanged.
	 */
	@Override
	public final void onError(String path, int code) {
		// remember the path for the error codes -3 and -1
		if (code == -3 || code == -1) {
			this$0.failedMetadataPath = path;
		}
	}
}
