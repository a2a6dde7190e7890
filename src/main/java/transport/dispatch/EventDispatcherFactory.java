package transport.dispatch;

import com.google.android.datatransport.runtime.backends.BackendRegistry;
import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import java.util.concurrent.Executor;

import javax.inject.Provider;

/**
 * Each get() takes a fresh value from every provider and builds a new EventDispatcher, so nothing
 * is cached here.
 */
public final class EventDispatcherFactory implements Factory {
    private final Provider executorProvider;
    private final Provider registryProvider;
    private final Provider storeProvider;
    private final Provider sinkProvider;
    private final Provider schedulerProvider;

    public EventDispatcherFactory(Provider executorProvider,
                                  Provider registryProvider,
                                  Provider storeProvider,
                                  Provider sinkProvider,
                                  Provider schedulerProvider) {
        this.executorProvider = executorProvider;
        this.registryProvider = registryProvider;
        this.storeProvider = storeProvider;
        this.sinkProvider = sinkProvider;
        this.schedulerProvider = schedulerProvider;
    }

    public static EventDispatcherFactory create(Provider executorProvider, Provider registryProvider, Provider storeProvider, Provider sinkProvider, Provider schedulerProvider) {
        return new EventDispatcherFactory(executorProvider, registryProvider, storeProvider, sinkProvider, schedulerProvider);
    }

    public static EventDispatcher newDispatcher(Executor executor, BackendRegistry backendRegistry, WorkScheduler store, EventStore sink, SynchronizationGuard scheduler) {
        return new EventDispatcher(executor, backendRegistry, store, sink, scheduler);
    }

    @Override
    public EventDispatcher get() {
        // Provider values are untyped. A provider wired to the wrong type fails here with
        // ClassCastException. Order must stay executor, registry, store, sink, scheduler.
        return newDispatcher((Executor) executorProvider.get(), (BackendRegistry) registryProvider.get(), (WorkScheduler) storeProvider.get(), (EventStore) sinkProvider.get(), (SynchronizationGuard) schedulerProvider.get());
    }
}
