/*
 * A Binder whose only state is the weak service reference; a bound client must check get() for
 * null on every use, because the reference can be cleared.
 */
package com.mivorio.dev546104.app989479;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services: it holds the service weakly, so a
 * client that outlives the service reads null from {@code serviceRef.get()}.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
