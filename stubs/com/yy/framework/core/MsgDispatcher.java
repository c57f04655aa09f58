// Replacement: synchronous message bus, small working version written for this module.
package com.yy.framework.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Sends a message id to the handler the host registered for it and returns its answer. */
public final class MsgDispatcher {
    public interface Handler {
        Object handleMessageSync(int what);
    }

    private static final MsgDispatcher INSTANCE = new MsgDispatcher();
    private final Map<Integer, Handler> handlers = new ConcurrentHashMap<>();

    private MsgDispatcher() {
    }

    public static MsgDispatcher getInstance() {
        return INSTANCE;
    }

    /** Registers the handler of message id what; null removes it. */
    public void registerHandler(int what, Handler handler) {
        if (handler == null) {
            handlers.remove(what);
        } else {
            handlers.put(what, handler);
        }
    }

    /** The handler's answer, or null when nothing handles what. */
    public Object sendMessageSync(int what) {
        Handler h = handlers.get(what);
        return h == null ? null : h.handleMessageSync(what);
    }
}
