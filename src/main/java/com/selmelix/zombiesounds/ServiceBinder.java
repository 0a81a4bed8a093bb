package com.selmelix.zombiesounds;

import android.os.Binder;

/**
 * Hands the bound service to its client
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
