package transport.dispatch;

import a2.b_2;

import f2.x_2;

import g2.d_2;

import java.util.concurrent.Executor;

import u5.a_2;

import z1.BackendRegistry;

/**
 * Each get() takes a fresh value from every provider and builds a new EventDispatcher, so nothing
 * is cached here.
 */
public final class EventDispatcherFactory implements b_2 {
    private final a_2 executorProvider;
    private final a_2 registryProvider;
    private final a_2 storeProvider;
    private final a_2 sinkProvider;
    private final a_2 schedulerProvider;

    public EventDispatcherFactory(a_2 executorProvider,
                                  a_2 registryProvider,
                                  a_2 storeProvider,
                                  a_2 sinkProvider,
                                  a_2 schedulerProvider) {
        this.executorProvider = executorProvider;
        this.registryProvider = registryProvider;
        this.storeProvider = storeProvider;
        this.sinkProvider = sinkProvider;
        this.schedulerProvider = schedulerProvider;
    }

    public static EventDispatcherFactory create(a_2 executorProvider, a_2 registryProvider, a_2 storeProvider, a_2 sinkProvider, a_2 schedulerProvider) {
        return new EventDispatcherFactory(executorProvider, registryProvider, storeProvider, sinkProvider, schedulerProvider);
    }

    public static EventDispatcher newDispatcher(Executor executor, BackendRegistry backendRegistry, x_2 store, d_2 sink, h2.b_2 scheduler) {
        return new EventDispatcher(executor, backendRegistry, store, sink, scheduler);
    }

    @Override
    public EventDispatcher get() {
        // Provider values are untyped. A provider wired to the wrong type fails here with
        // ClassCastException. Order must stay executor, registry, store, sink, scheduler.
        return newDispatcher((Executor) executorProvider.get(), (BackendRegistry) registryProvider.get(), (x_2) storeProvider.get(), (d_2) sinkProvider.get(), (h2.b_2) schedulerProvider.get());
    }
}
