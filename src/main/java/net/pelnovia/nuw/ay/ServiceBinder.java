/*
 * A Binder that holds one service of any type and hands that same reference to bound clients
 * through getService.
 */
package net.pelnovia.nuw.ay;

import android.os.Binder;

/**
 * Hands out the bound service.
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
