package com.nordeto.akonmusiclife;

import android.os.Binder;

/** Hands the bound service itself to its clients in this process. */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
