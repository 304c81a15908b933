package com.dralerio.lagureggaecoverterbaru;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service hands to clients in this process: it holds the service itself, weakly, so a client
 * does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so clients must check it on every
     * use.
     */
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
