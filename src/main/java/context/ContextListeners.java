/*
 * Holds the current Context and passes it to registered OnContextAvailableListener callbacks. A
 * listener added while a context is set is called at once and also kept, so a later setContext
 * calls it again. clearContext forgets the context but keeps the listeners.
 */
package context;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import kotlin.jvm.internal.Intrinsics;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ContextListeners {
    /**
     * CopyOnWriteArraySet lets setContext iterate while listeners are being added, and it keeps
     * each listener only once.
     */
    private final Set listeners = new CopyOnWriteArraySet();
    private volatile Context context;

    public final void addListener(OnContextAvailableListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        Context context = this.context;
        if (context != null) {
            listener.onContextAvailable(context);
        }
        this.listeners.add(listener);
    }

    public final void clearContext() {
        this.context = null;
    }

    public final void setContext(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        for (OnContextAvailableListener contextListener : (Set<OnContextAvailableListener>) this.listeners) {
            contextListener.onContextAvailable(context);
        }
    }
}
