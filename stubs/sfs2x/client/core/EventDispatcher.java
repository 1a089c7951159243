/*
 * Stand-in for the SmartFox client library's event dispatcher. A listener is held once per event
 * type; what a listener throws (a missing native method included) is logged and does not stop
 * the others.
 */
package sfs2x.client.core;

import android.util.Log;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class EventDispatcher {

    private final Map<String, Set<IEventListener>> listeners = new ConcurrentHashMap<>();

    public void addEventListener(String type, IEventListener listener) {
        listeners.computeIfAbsent(type, t -> new CopyOnWriteArraySet<>()).add(listener);
    }

    public void removeAllEventListeners() {
        listeners.clear();
    }

    public void dispatchEvent(BaseEvent event) {
        Set<IEventListener> forType = listeners.get(event.getType());
        if (forType == null) {
            return;
        }
        for (IEventListener listener : forType) {
            try {
                listener.dispatch(event);
            } catch (Throwable t) {
                Log.w("SmartFox", "listener failed on " + event.getType() + ": " + t);
            }
        }
    }
}
