package com.bririvia.rajamziane;

import android.os.Binder;

/**
 * Hands a bound client the service itself; only clients in this process bind.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
