package app.sync;

import android.os.Looper;

import java.util.Date;
import java.util.List;

import app.model.AccessDataSource;
import app.model.Incident;
import app.model.SyncItem;
import app.remote.RemoteResponse;
import app.util.JsonWrapper;
import ekey.api.RemoteServices;

/**
 * Keeps the stored occurrences in step with the server. sync sends the occurrences the server has
 * not received yet and every attachment not sent yet; syncAll also reloads each stored occurrence
 * from the server; markSeen brings the occurrence named by a push up to date, so opening it shows
 * what the push told about. Called on the main thread, the work moves to a worker thread.
 */
public final class OccurrenceSync {

    private OccurrenceSync() {
    }

    public static void sync(final AccessDataSource store) {
        run(new Runnable() {
            @Override
            public void run() {
                sendPending(store);
            }
        });
    }

    public static void syncAll(final AccessDataSource store) {
        run(new Runnable() {
            @Override
            public void run() {
                sendPending(store);
                for (Object item : store.loadAllIncidents()) {
                    reload(store, (Incident) item);
                }
            }
        });
    }

    public static void markSeen(final AccessDataSource store, final String id) {
        run(new Runnable() {
            @Override
            public void run() {
                Incident incident = store.findIncidentByUuid(id);
                reload(store, incident != null ? incident : new Incident(store, id));
            }
        });
    }

    private static void run(Runnable work) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(work, "occurrence-sync").start();
        } else {
            work.run();
        }
    }

    private static void sendPending(AccessDataSource store) {
        RemoteServices remote = new RemoteServices(store.getContext());
        for (Object item : store.loadAllIncidents()) {
            Incident incident = (Incident) item;
            boolean changed = false;
            if (incident.getReceptionDate() == null) {
                RemoteResponse response = remote.sendOccurrence(incident);
                if (response == null || !response.isSuccess() || !apply(incident, response)) {
                    continue;
                }
                changed = true;
            }
            for (SyncItem attachment : (List<SyncItem>) incident.getItems()) {
                if (attachment.getSentDate() == null) {
                    changed |= remote.sendOccurrenceAttachment(attachment).isSuccess();
                }
            }
            if (changed) {
                store.save(incident);
            }
        }
    }

    private static void reload(AccessDataSource store, Incident incident) {
        RemoteResponse response = new RemoteServices(store.getContext()).getOccurrenceDetails(incident);
        if (response != null && response.isSuccess() && apply(incident, response)) {
            store.save(incident);
        }
    }

    /** Takes the server's copy from the reply ("item"); a reply without it only marks receipt. */
    private static boolean apply(Incident incident, RemoteResponse response) {
        try {
            JsonWrapper item = new JsonWrapper(response.body).getObject("item");
            if (item != null) {
                return incident.loadFromRecord(item);
            }
            incident.setReceptionDate(new Date());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
