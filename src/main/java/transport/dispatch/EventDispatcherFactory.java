/*
 * Injection factory for EventDispatcher. create wraps five providers, and each get call pulls one
 * value from every provider and passes them to newDispatcher, which calls the EventDispatcher
 * constructor. A new dispatcher is built on every get. Whether its dependencies are shared depends
 * on what the providers return.
 */
package transport.dispatch;

import com.google.android.datatransport.runtime.backends.BackendRegistry;
import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import java.util.concurrent.Executor;

import javax.inject.Provider;

public final class EventDispatcherFactory implements Factory {
    /**
     * Raw Provider fields, so the value types only become known through the casts in get.
     */
    private final Provider executorProvider;
    private final Provider registryProvider;
    private final Provider workSchedulerProvider;
    private final Provider eventStoreProvider;
    private final Provider guardProvider;

    /**
     * A null provider is stored as is and fails with NullPointerException only when get calls it.
     */
    public EventDispatcherFactory(Provider executorProvider,
                                  Provider registryProvider,
                                  Provider workSchedulerProvider,
                                  Provider eventStoreProvider,
                                  Provider guardProvider) {
        this.executorProvider = executorProvider;
        this.registryProvider = registryProvider;
        this.workSchedulerProvider = workSchedulerProvider;
        this.eventStoreProvider = eventStoreProvider;
        this.guardProvider = guardProvider;
    }

    /**
     * Static equivalent of the constructor, with the same argument order.
     */
    public static EventDispatcherFactory create(Provider executorProvider, Provider registryProvider, Provider workSchedulerProvider, Provider eventStoreProvider, Provider guardProvider) {
        return new EventDispatcherFactory(executorProvider, registryProvider, workSchedulerProvider, eventStoreProvider, guardProvider);
    }

    /**
     * Builds a dispatcher directly from already-resolved values, bypassing the providers. get uses
     * it after casting.
     */
    public static EventDispatcher newDispatcher(Executor executor, BackendRegistry backendRegistry, WorkScheduler workScheduler, EventStore eventStore, SynchronizationGuard guard) {
        return new EventDispatcher(executor, backendRegistry, workScheduler, eventStore, guard);
    }

    @Override
    public EventDispatcher get() {
        // Provider values are untyped. A provider wired to the wrong type fails here with
        // ClassCastException. Order must stay executor, registry, workScheduler, eventStore, guard.
        return newDispatcher((Executor) executorProvider.get(), (BackendRegistry) registryProvider.get(), (WorkScheduler) workSchedulerProvider.get(), (EventStore) eventStoreProvider.get(), (SynchronizationGuard) guardProvider.get());
    }
}
