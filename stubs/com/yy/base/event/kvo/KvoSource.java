// Replacement: KVO observable base class, small working version written for this module.
package com.yy.base.event.kvo;

import com.yy.base.event.kvo.helper.KvoBinder;

import java.lang.reflect.Field;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of observable beans. Subclasses declare plain fields; setValue(name, value) stores into the
 * field of that name (any visibility, walking superclasses) and, when the value changed, notifies
 * every KvoBinder bound to this source.
 */
public abstract class KvoSource {
    private final transient CopyOnWriteArrayList<KvoBinder> kvoBinders = new CopyOnWriteArrayList<>();

    public void setValue(String name, Object value) {
        Field f = findField(getClass(), name);
        Object old;
        synchronized (this) {
            try {
                old = f.get(this);
                if (Objects.equals(old, value)) {
                    return;
                }
                f.set(this, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        for (KvoBinder b : kvoBinders) {
            b.onSourceChanged(this, name, old, value);
        }
    }

    /** Current value of the named field. */
    public Object getKvoValue(String name) {
        try {
            return findField(getClass(), name).get(this);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public void addKvoBinder(KvoBinder binder) {
        kvoBinders.addIfAbsent(binder);
    }

    public void removeKvoBinder(KvoBinder binder) {
        kvoBinders.remove(binder);
    }

    private static Field findField(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null && c != KvoSource.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("no field '" + name + "' in " + cls.getName());
    }
}
