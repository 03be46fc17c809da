/*
 * Wraps a service in a binder that holds the service only weakly.
 */
package com.torlelor.Junglesounds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's bound services; clients reach the service through `service`.
 * The reference is weak so a binder kept by a client does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so clients check for null before
     * using it.
     */
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
