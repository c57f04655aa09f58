// Replacement: service registry, small working version written for this module.
package com.yy.appbase.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Services by interface class; the host registers them with setService. */
public final class ServiceManagerProxy {
    public interface IServiceManager {
        <T> T getService(Class<T> cls);
    }

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();
    private static final IServiceManager MANAGER = new IServiceManager() {
        @Override
        public <T> T getService(Class<T> cls) {
            return ServiceManagerProxy.getService(cls);
        }
    };

    private ServiceManagerProxy() {
    }

    /** Registers service for cls; null removes it. */
    public static <T> void setService(Class<T> cls, T service) {
        if (service == null) {
            SERVICES.remove(cls);
        } else {
            SERVICES.put(cls, service);
        }
    }

    /** The service registered for cls, or null. */
    public static <T> T getService(Class<T> cls) {
        return cls.cast(SERVICES.get(cls));
    }

    public static IServiceManager getServiceManager() {
        return MANAGER;
    }
}
