/*
 * Answers whether the device has an active network that is connected, using the application
 * context stored by setContext.
 */
package com.Belrario.dirchihaja;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectivityUtils {
	/**
	 * The application context, handed over by AudioCacheService.onCreate.
	 */
	private static Context context;

	private ConnectivityUtils() {
	}

	static void setContext(Context applicationContext) {
		context = applicationContext;
	}

	public static boolean isConnected() {
		// setContext must have run first; otherwise context is null and this call throws a
		// NullPointerException.
		ConnectivityManager manager =
			(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}
}
