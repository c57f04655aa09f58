// Replacement: KVO change event, small working version written for this module.
package com.yy.base.event.kvo;

/** One property change of a KvoSource; sticky when it replays the current value at bind time. */
public class KvoEventIntent {
    private final Object source;
    private final String name;
    private final Object oldValue;
    private final Object newValue;
    private final boolean sticky;

    public KvoEventIntent(Object source, String name, Object oldValue, Object newValue, boolean sticky) {
        this.source = source;
        this.name = name;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.sticky = sticky;
    }

    @SuppressWarnings("unchecked")
    public <T> T source() {
        return (T) source;
    }

    public String name() {
        return name;
    }

    @SuppressWarnings("unchecked")
    public <T> T newValue() {
        return (T) newValue;
    }

    @SuppressWarnings("unchecked")
    public <T> T oldValue() {
        return (T) oldValue;
    }

    public boolean isStickyNotify() {
        return sticky;
    }
}
