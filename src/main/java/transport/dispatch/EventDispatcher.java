/*
 * schedule returns at once after handing the event to the executor. scheduleDispatch then runs on
 * the executor's thread: it looks up the backend, lets it decorate the event, and runs dispatch
 * under the synchronization guard. The outcome goes to the TransportScheduleCallback. It gets null
 * after a successful dispatch and an IllegalArgumentException when no backend is registered under
 * the name. Otherwise it gets whatever exception was thrown along the way.
 */
package transport.dispatch;

import com.google.android.datatransport.TransportScheduleCallback;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.TransportRuntime;
import com.google.android.datatransport.runtime.backends.BackendRegistry;
import com.google.android.datatransport.runtime.backends.TransportBackend;
import com.google.android.datatransport.runtime.scheduling.Scheduler;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

/**
 * Encodes each event with the backend named by the transport context, then, under the guard, stores
 * the encoded event in the event store and schedules work for it.
 */
public class EventDispatcher implements Scheduler {
    /**
     * Named after TransportRuntime, so warnings appear under that class's logger.
     */
    private static final Logger logger = Logger.getLogger(TransportRuntime.class.getName());
    private final Executor executor;
    private final BackendRegistry backendRegistry;
    private final WorkScheduler workScheduler;
    private final EventStore eventStore;
    private final SynchronizationGuard guard;

    public EventDispatcher(Executor executor, BackendRegistry backendRegistry,
                           WorkScheduler workScheduler, EventStore eventStore, SynchronizationGuard guard) {
        this.executor = executor;
        this.backendRegistry = backendRegistry;
        this.workScheduler = workScheduler;
        this.eventStore = eventStore;
        this.guard = guard;
    }

    /**
     * Returns null because it is passed to runCriticalSection as a value-returning lambda.
     * Persisting comes before scheduling, and both happen in the same guarded call.
     */
    private Object dispatch(TransportContext transportContext, EventInternal event) {
        eventStore.persist(transportContext, event);
        workScheduler.schedule(transportContext, 1);
        return null;
    }

    private void scheduleDispatch(TransportContext transportContext, TransportScheduleCallback callback, EventInternal event) {
        try {
            TransportBackend backend = backendRegistry.get(transportContext.getBackendName());
            if (backend != null) {
                // An exception from decorate or from the guarded section skips onSchedule(null)
                // and reaches the catch, which logs it and reports it.
                EventInternal encodedEvent = backend.decorate(event);

                guard.runCriticalSection(() -> dispatch(transportContext, encodedEvent));

                callback.onSchedule(null);
            } else {
                // The backend name is quoted in the message. For example, a context naming backend
                // cct gives: Transport backend 'cct' is not registered.
                String errorMessage = String.format("Transport backend '%s' is not registered",
                        transportContext.getBackendName());
                logger.warning(errorMessage);
                callback.onSchedule(new IllegalArgumentException(errorMessage));
            }
        } catch (Exception ex) {
            logger.warning("Error scheduling event " + ex.getMessage());
            callback.onSchedule(ex);
        }
    }

    @Override
    public void schedule(TransportContext transportContext, EventInternal event, TransportScheduleCallback callback) {
        executor.execute(() -> scheduleDispatch(transportContext, callback, event));
    }
}
