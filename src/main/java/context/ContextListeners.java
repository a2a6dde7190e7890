package context;

import android.content.Context;

import h6.l_2;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Fans the current Context out to listeners, including listeners that register after it was set.
 */
public final class ContextListeners {
    private final Set listeners = new CopyOnWriteArraySet();
    private volatile Context context;

    public final void addListener(ContextListener listener) {
        // A listener added after setContext gets the current context right away, before it joins
        // the set.
        l_2.e(listener, "listener");
        Context context = this.context;
        if (context != null) {
            listener.onContextAvailable(context);
        }
        this.listeners.add(listener);
    }

    public final void clearContext() {
        // Existing listeners are not told; later listeners just receive nothing until the next
        // setContext.
        this.context = null;
    }

    public final void setContext(Context context) {
        l_2.e(context, "context");
        this.context = context;
        // The copy-on-write set lets listeners be added during this loop without a
        // ConcurrentModificationException.
        for (ContextListener contextListener : (Set<ContextListener>) this.listeners) {
            contextListener.onContextAvailable(context);
        }
    }
}
