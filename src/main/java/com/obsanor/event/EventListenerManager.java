package com.obsanor.event;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the registered listeners in the order they were added. Events go to the most recently
 * added one, at getLastIndex().
 */
public class EventListenerManager<T> {
	protected List<T> mListeners;

	public EventListenerManager() {
		mListeners = new ArrayList<T>();
	}

	public synchronized int getLastIndex() {
		return mListeners.size() - 1;
	}

	/**
	 * A listener already registered is moved to the end, so it becomes the one that is notified.
	 */
	public synchronized void addEventListener(T listener) {
		mListeners.remove(listener);
		mListeners.add(listener);
	}

	public synchronized void removeEventListener(T listener) {
		mListeners.remove(listener);
	}

	public synchronized void removeAll() {
		mListeners.clear();
	}
}
