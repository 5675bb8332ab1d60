/*
 * Keeps a list of listeners for all types and a map of per-type lists, and registration skips
 * duplicates. Dispatch copies the global list, appends the typed list under the object lock, then
 * calls each listener in turn. A disabled dispatcher drops events silently.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;

/**
 * Calls first the listeners for all event types, then those registered for the event's type, in
 * the order they were added. A listener that fails on exception stops the dispatch by throwing.
 */
public class ActivitiEventDispatcherImpl implements ActivitiEventDispatcher {
    private static final Log log = LogFactory.getLog(ActivitiEventDispatcherImpl.class);

    /**
     * A copy-on-write list lets dispatch copy the global list without a lock while another thread
     * registers.
     */
    private final List<ActivitiEventListener> eventListeners = new CopyOnWriteArrayList<ActivitiEventListener>();
    /**
     * EnumMap is not thread-safe, so both registration and the lookup in dispatch hold the lock on
     * this object.
     */
    private final Map<ActivitiEventType, List<ActivitiEventListener>> typedListeners = new EnumMap<ActivitiEventType, List<ActivitiEventListener>>(ActivitiEventType.class);
    private final boolean enabled;

    public ActivitiEventDispatcherImpl(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void addEventListener(ActivitiEventListener listenerToAdd) {
        // The same listener, compared with equals, is kept only once in the global list.
        if (!eventListeners.contains(listenerToAdd)) {
            eventListeners.add(listenerToAdd);
        }
    }

    @Override
    public synchronized void addEventListener(ActivitiEventListener listenerToAdd, ActivitiEventType... types) {
        // A null or empty type array registers the listener for all types.
        if (types == null || types.length == 0) {
            addEventListener(listenerToAdd);
            return;
        }
        for (ActivitiEventType type : types) {
            // Creates the per-type list the first time a type gets a listener.
            List<ActivitiEventListener> listeners = typedListeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<ActivitiEventListener>());
            if (!listeners.contains(listenerToAdd)) {
                listeners.add(listenerToAdd);
            }
        }
    }

    @Override
    public void dispatchEvent(ActivitiEvent event) {
        // Returns before the null-type check, so a disabled dispatcher accepts any event.
        if (!enabled) {
            return;
        }
        if (event.getType() == null) {
            throw new IllegalArgumentException("Event type cannot be null");
        }
        // Global listeners run first. With A registered globally and B for type X, an X event
        // calls A, then B. If A is also registered for X, it runs twice.
        List<ActivitiEventListener> listeners = new ArrayList<ActivitiEventListener>(eventListeners);
        synchronized (this) {
            List<ActivitiEventListener> typed = typedListeners.get(event.getType());
            if (typed != null) {
                listeners.addAll(typed);
            }
        }
        for (ActivitiEventListener listener : listeners) {
            try {
                listener.onEvent(event);
            } catch (RuntimeException e) {
                // Rethrowing stops the loop, so later listeners do not see the event. Otherwise
                // the exception is logged and the next listener runs.
                if (listener.isFailOnException()) {
                    throw e;
                }
                log.warn("Exception while executing event-listener, which was ignored: " + e.getMessage(), e);
            }
        }
    }
}
