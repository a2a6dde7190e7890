package transport.dispatch;

import transport.dispatch.e_2;

import f2.x_2;

import g2.d_2;

import h2.b_2;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import w1.j_2;

import y1.i_2;
import y1.p_2;
import y1.u_2;

import z1.BackendRegistry;
import z1.TransportBackend;

/**
 * Encodes each event with the backend named by the pair, then queues the encoded event for the
 * sink on the scheduler.
 */
public class EventDispatcher implements e_2 {
    private static final Logger logger = Logger.getLogger(u_2.class.getName());
    private final Executor executor;
    private final BackendRegistry backendRegistry;
    private final x_2 store;
    private final d_2 sink;
    private final b_2 scheduler;

    public EventDispatcher(Executor executor, BackendRegistry backendRegistry,
                           x_2 store, d_2 sink, b_2 scheduler) {
        this.executor = executor;
        this.backendRegistry = backendRegistry;
        this.store = store;
        this.sink = sink;
        this.scheduler = scheduler;
    }

    private Object dispatch(p_2 pair, i_2 event) {
        sink.s(pair, event);
        store.a(pair, 1);
        return null;
    }

    /**
     * Exceptions from lookup or encoding go to the callback and never escape into the executor. A
     * backend name that isn't registered yields IllegalArgumentException.
     */
    private void scheduleDispatch(p_2 pair, j_2 callback, i_2 event) {
        try {
            TransportBackend backend = backendRegistry.a(pair.b());
            if (backend != null) {
                i_2 encodedEvent = backend.b(event);

                // The callback gets null once the work is queued, before dispatch runs.
                scheduler.e(() -> dispatch(pair, encodedEvent));

                callback.a(null);
            } else {
                String errorMessage = String.format("Transport backend '%s' is not registered",
                        pair.b());
                logger.warning(errorMessage);
                callback.a(new IllegalArgumentException(errorMessage));
            }
        } catch (Exception ex) {
            logger.warning("Error scheduling event " + ex.getMessage());
            callback.a(ex);
        }
    }

    /**
     * Returns at once. Lookup and encoding run on the executor, and the callback gets the outcome
     * on that thread.
     */
    @Override
    public void a(p_2 pair, i_2 event, j_2 callback) {
        executor.execute(() -> scheduleDispatch(pair, callback, event));
    }
}
