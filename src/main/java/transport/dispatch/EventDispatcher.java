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
 * Encodes each event with the backend named by the pair, then queues the encoded event for the
 * sink on the scheduler.
 */
public class EventDispatcher implements Scheduler {
    private static final Logger logger = Logger.getLogger(TransportRuntime.class.getName());
    private final Executor executor;
    private final BackendRegistry backendRegistry;
    private final WorkScheduler store;
    private final EventStore sink;
    private final SynchronizationGuard scheduler;

    public EventDispatcher(Executor executor, BackendRegistry backendRegistry,
                           WorkScheduler store, EventStore sink, SynchronizationGuard scheduler) {
        this.executor = executor;
        this.backendRegistry = backendRegistry;
        this.store = store;
        this.sink = sink;
        this.scheduler = scheduler;
    }

    private Object dispatch(TransportContext pair, EventInternal event) {
        sink.persist(pair, event);
        store.schedule(pair, 1);
        return null;
    }

    /**
     * Exceptions from lookup or encoding go to the callback and never escape into the executor. A
     * backend name that isn't registered yields IllegalArgumentException.
     */
    private void scheduleDispatch(TransportContext pair, TransportScheduleCallback callback, EventInternal event) {
        try {
            TransportBackend backend = backendRegistry.get(pair.getBackendName());
            if (backend != null) {
                EventInternal encodedEvent = backend.decorate(event);

                // The callback gets null once the work is queued, before dispatch runs.
                scheduler.runCriticalSection(() -> dispatch(pair, encodedEvent));

                callback.onSchedule(null);
            } else {
                String errorMessage = String.format("Transport backend '%s' is not registered",
                        pair.getBackendName());
                logger.warning(errorMessage);
                callback.onSchedule(new IllegalArgumentException(errorMessage));
            }
        } catch (Exception ex) {
            logger.warning("Error scheduling event " + ex.getMessage());
            callback.onSchedule(ex);
        }
    }

    /**
     * Returns at once. Lookup and encoding run on the executor, and the callback gets the outcome
     * on that thread.
     */
    @Override
    public void schedule(TransportContext pair, EventInternal event, TransportScheduleCallback callback) {
        executor.execute(() -> scheduleDispatch(pair, callback, event));
    }
}
