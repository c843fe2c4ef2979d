/*
 * Keeps listeners in a copy-on-write set, so adding the same listener twice keeps one entry. A
 * notification walks a snapshot, so listeners added or removed during it do not change that pass.
 */
package util;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Thread-safe list of listeners; a notification reaches each listener registered when it starts.
 */
public final class ListenerRegistry<Listener> {

    /**
     * What to tell one listener.
     */
    public interface Notification<Listener> {
        void doRun(Listener listener);
    }

    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();

    public static <Listener> ListenerRegistry<Listener> create() {
        return new ListenerRegistry<>();
    }

    public void add(final Listener listener) {
        listeners.add(listener);
    }

    public void remove(final Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Each listener is called on the caller's thread, one after another.
     */
    public void notifyListeners(final Notification<Listener> notification) {
        for (final Listener listener : listeners) {
            notification.doRun(listener);
        }
    }
}
