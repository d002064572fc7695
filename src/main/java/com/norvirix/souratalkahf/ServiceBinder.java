package com.norvirix.souratalkahf;

import android.os.Binder;

/**
 * Hands a bound service to a client in the same process.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * The client receives this object itself and calls it directly.
     */
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
