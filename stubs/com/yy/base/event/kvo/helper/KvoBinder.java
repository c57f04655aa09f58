// Replacement: KVO binder, small working version written for this module.
package com.yy.base.event.kvo.helper;

import com.yy.base.event.kvo.KvoEventIntent;
import com.yy.base.event.kvo.KvoMethodAnnotation;
import com.yy.base.event.kvo.KvoSource;
import com.yy.base.taskexecutor.YYTaskExecutor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Binds KvoSources to a target under string keys and delivers their changes to the target's
 * {@link KvoMethodAnnotation} methods (matched by sourceClass and property name).
 */
public class KvoBinder {
    private final Object target;
    private final Map<String, KvoSource> bindings = new HashMap<>();
    private final List<Method> methods = new ArrayList<>();

    public KvoBinder(Object target) {
        this.target = target;
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.isAnnotationPresent(KvoMethodAnnotation.class)) {
                    m.setAccessible(true);
                    methods.add(m);
                }
            }
        }
    }

    /** Binds under the source's class name. */
    public void singleBindSourceTo(KvoSource source) {
        singleBindSourceTo(source.getClass().getName(), source);
    }

    /** Drops whatever was bound under key, binds source there and replays its current values as sticky. */
    public void singleBindSourceTo(String key, KvoSource src) {
        KvoSource old;
        synchronized (this) {
            old = bindings.put(key, src);
        }
        if (old != null && old != src) {
            detachIfUnbound(old);
        }
        src.addKvoBinder(this);
        for (Method m : methods) {
            KvoMethodAnnotation a = m.getAnnotation(KvoMethodAnnotation.class);
            if (a.sourceClass().isAssignableFrom(src.getClass())) {
                dispatch(m, a, new KvoEventIntent(src, a.name(), null, src.getKvoValue(a.name()), true));
            }
        }
    }

    public void clearKvoConnection(String key) {
        KvoSource old;
        synchronized (this) {
            old = bindings.remove(key);
        }
        if (old != null) {
            detachIfUnbound(old);
        }
    }

    /** Called by a bound KvoSource after one of its fields changed. */
    public void onSourceChanged(KvoSource src, String name, Object oldValue, Object newValue) {
        for (Method m : methods) {
            KvoMethodAnnotation a = m.getAnnotation(KvoMethodAnnotation.class);
            if (a.name().equals(name) && a.sourceClass().isAssignableFrom(src.getClass())) {
                dispatch(m, a, new KvoEventIntent(src, name, oldValue, newValue, false));
            }
        }
    }

    private void detachIfUnbound(KvoSource src) {
        synchronized (this) {
            for (KvoSource s : bindings.values()) {
                if (s == src) {
                    return;
                }
            }
        }
        src.removeKvoBinder(this);
    }

    private void dispatch(final Method m, KvoMethodAnnotation a, final KvoEventIntent event) {
        Runnable call = new Runnable() {
            @Override
            public void run() {
                try {
                    m.invoke(target, event);
                } catch (InvocationTargetException e) {
                    Throwable t = e.getCause();
                    throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        if (a.thread() == 1) {
            YYTaskExecutor.postToMainThread(call);
        } else {
            call.run();
        }
    }
}
