/*
 * Wraps a service in a Binder so that a bound client can reach it through a weak reference.
 */
package com.welvivik.karam.androapp2020;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder the player and cache services hand to their clients: it leads back to the service.
 */
public class ServiceBinder<S> extends Binder {
    /**
     * Weak, so a client that keeps the binder does not keep a destroyed service alive; get() can
     * then return null.
     */
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
