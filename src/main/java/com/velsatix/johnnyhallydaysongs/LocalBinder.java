/*
 * A Binder for in-process binding that simply hands the bound client the service object it was
 * built with.
 */
package com.velsatix.johnnyhallydaysongs;

import android.os.Binder;

public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
