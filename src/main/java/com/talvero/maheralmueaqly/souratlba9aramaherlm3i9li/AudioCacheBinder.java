/*
 * Carries any service object so a client that binds can reach it directly through getService.
 */
package com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li;

import android.os.Binder;

/**
 * Hands a bound client the service.
 */
public class AudioCacheBinder<T> extends Binder {

    private final T service;

    public AudioCacheBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
