/*
 * Base for serializable data models that notify listeners about events. Listeners are held through
 * weak references, so one no longer referenced elsewhere stops receiving events without being
 * removed; the listener list and the extras bundle are transient and are not serialized. Adding
 * and removing lock on the model, while dispatchEvent copies the live listeners under the lock and
 * calls them outside it, so a listener may add or remove observers during dispatch. Every event
 * carries a process-wide increasing id and a timestamp.
 */
package com.learn.touch.app;

import android.os.Bundle;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class BaseModel implements Serializable {
    /**
     * Null after deserialization because it is transient; addObserver recreates it.
     */
    private transient List<WeakReference<Listener>> observers = new ArrayList();
    private volatile int state = 0;
    private transient Bundle extras = null;

    /**
     * Returns a snapshot of listeners that are still reachable; cleared references are skipped but
     * stay in the list.
     */
    private List<Listener> collectObservers() {
        List<Listener> result = new ArrayList();
        synchronized (this) {
            if (observers != null) {
                Iterator iterator = observers.iterator();

                while (iterator.hasNext()) {
                    WeakReference ref = (WeakReference) iterator.next();
                    Listener observer = (Listener) ref.get();
                    if (observer != null) {
                        result.add(observer);
                    }
                }
            }

            return result;
        }
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized void setState(int state) {
        this.state = state;
    }

    protected void dispatchEvent(TimedEvent event) {
        // Listeners are called on the calling thread, outside the lock, in the order they were
        // added.
        Iterator iterator = collectObservers().iterator();

        while (iterator.hasNext()) {
            Listener observer = (Listener) iterator.next();
            observer.dispatchEvent(event);
        }

    }

    /**
     * A null listener is ignored, and a listener already present (compared by identity) is not
     * added twice.
     */
    public void addObserver(Listener observer) {
        boolean found = false;
        if (observer != null) {
            synchronized (this) {
                if (observers == null) {
                    observers = new ArrayList();
                }
                if (observers != null) {
                    Iterator iterator = observers.iterator();

                    // Scans for an entry referring to the same object; the loop ends at a match or
                    // after the last entry, and the new reference is appended only in the second
                    // case.
                    while (true) {
                        if (iterator.hasNext()) {
                            WeakReference ref = (WeakReference) iterator.next();
                            if (ref == null || ref.get() != observer) {
                                continue;
                            }

                            found = true;
                        }

                        if (!found) {
                            observers.add(new WeakReference(observer));
                        }
                        break;
                    }
                }

            }
        }
    }

    public final Bundle getExtras() {
        // Created on first use, including after deserialization, since the field is transient.
        if (extras == null) {
            extras = new Bundle();
        }

        return extras;
    }

    protected void dispatchIndex(int index) {
        dispatchEvent(new IndexedEvent(index));
    }

    public void removeObserver(Listener observer) {
        synchronized (this) {
            if (observers != null) {
                Iterator iterator = observers.iterator();

                WeakReference ref;
                // Finds the first entry for this listener by identity; if none matches, ref ends
                // as null and nothing is removed. Passing null removes the first cleared entry,
                // since its get() returns null.
                do {
                    if (!iterator.hasNext()) {
                        ref = null;
                        break;
                    }

                    ref = (WeakReference) iterator.next();
                } while (ref == null || ref.get() != observer);

                if (ref != null) {
                    observers.remove(ref);
                }
            }

        }
    }

    public interface Listener {
        void dispatchEvent(BaseModel.TimedEvent event);
    }

    public static class IndexedEvent extends BaseModel.TimedEvent {
        private int index;

        protected IndexedEvent(int index) {
            // The timestamp is the moment the event is created.
            super(System.currentTimeMillis());
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

    public static class TimedEvent implements Serializable {
        /**
         * Shared by all events in the process and starting at 0; being atomic, concurrent
         * constructions get distinct ids.
         */
        private static final AtomicInteger idSequence = new AtomicInteger();
        private final int id;
        private final long timestamp;

        protected TimedEvent(long timestamp) {
            this.id = BaseModel.TimedEvent.idSequence.getAndIncrement();
            this.timestamp = timestamp;
        }
    }
}
