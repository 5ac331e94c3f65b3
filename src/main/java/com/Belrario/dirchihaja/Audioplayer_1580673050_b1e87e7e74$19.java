package com.Belrario.dirchihaja;

import android.widget.Toast;

/**
 * Failure path that closes dialog 3 and shows a long toast in place of the details dialog.
 */
final class Audioplayer_1580673050_b1e87e7e74$19 implements Runnable {
	final Audioplayer_1580673050_b1e87e7e74 this$0;

	Audioplayer_1580673050_b1e87e7e74$19(Audioplayer_1580673050_b1e87e7e74 activity) {
		this$0 = activity;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG)
			.show();
	}
}
