package com.li.fayrouze;

import android.app.Service;
import android.os.Binder;

/**
 * The binder a bound service of this app returns; its connection casts getService() to the
 * service it bound.
 */
public final class ServiceBinder extends Binder {

    private final Service service;

    public ServiceBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
