package com.li.fayrouze;

import android.app.Service;
import android.os.Binder;

/**
 * Binder returned by the app's bound services. Each service connection casts getService() to the
 * service class it bound.
 */
public class ServiceBinder extends Binder {

    private final Service service;

    public ServiceBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
