package com.pritanex;

import java.util.concurrent.CopyOnWriteArrayList;

/** A list of listeners that an event is dispatched to.
 * Listeners may be added and removed while an event is being dispatched on another thread.
 */
class EventListenerList<T> {

    /** Applies one event to one listener. */
    interface EventRunner<T> {
        void run(T eventListener);
    }

    private final CopyOnWriteArrayList<T> listeners = new CopyOnWriteArrayList<T>();

    void addListener(T eventListener) {
        listeners.add(eventListener);
    }

    void removeListener(T eventListener) {
        listeners.remove(eventListener);
    }

    /** Runs the event on every listener, in the order they were added. */
    void dispatchEvent(EventRunner<T> runner) {
        for (T eventListener : listeners) {
            runner.run(eventListener);
        }
    }
}
