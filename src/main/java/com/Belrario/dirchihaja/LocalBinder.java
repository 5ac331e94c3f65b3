package com.Belrario.dirchihaja;

import android.os.Binder;

/**
 * Hands a service bound in the same process to its client.
 */
public class LocalBinder<T> extends Binder {
	private final T service;

	public LocalBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return this.service;
	}
}
