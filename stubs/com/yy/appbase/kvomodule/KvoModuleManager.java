// Replacement: module registry, small working version written for this module.
package com.yy.appbase.kvomodule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Module instances by class; the host registers them (e.g. UserInfoModule). */
public final class KvoModuleManager {
    private static final Map<Class<?>, Object> MODULES = new ConcurrentHashMap<>();

    private KvoModuleManager() {
    }

    public static <T> void registerModule(Class<T> cls, T module) {
        if (module == null) {
            MODULES.remove(cls);
        } else {
            MODULES.put(cls, module);
        }
    }

    public static <T> T getModule(Class<T> cls) {
        Object m = MODULES.get(cls);
        if (m == null) {
            throw new IllegalStateException("module not registered: " + cls.getName());
        }
        return cls.cast(m);
    }
}
