/*
 * Wraps a ServiceConnection so that it can be handed back later to unbind.
 */
package com.torlelor.Junglesounds;

import android.content.ServiceConnection;

/**
 * Holds the connection of a bindService call until it is unbound, so a holder stands for a bind
 * made and not yet undone.
 */
public final class ServiceConnectionHolder {
    /**
     * unbindService needs the same instance that was passed to bindService.
     */
    final ServiceConnection connection;

    ServiceConnectionHolder(ServiceConnection connection) {
        this.connection = connection;
    }
}
