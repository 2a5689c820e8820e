package com.solsarix.bible.luther;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients. Clients cast it and read serviceRef.get() to
 * reach the service itself. The reference is weak, so a binder kept by a client does not keep a
 * destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		this.serviceRef = new WeakReference<T>(service);
	}
}
