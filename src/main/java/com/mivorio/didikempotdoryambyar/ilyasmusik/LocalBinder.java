/*
 * A binder that wraps only a WeakReference to the service. A client reads serviceRef.get(), which
 * returns null once the service has been collected.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that the app's local services hand to their clients. It carries only a weak reference to
 * the service, so a bound client calls the service object directly and the binder does not keep a
 * destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public LocalBinder(T service) {
		this.serviceRef = new WeakReference<T>(service);
	}
}
