package ekey.device;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Coalesces device updates. Each device keeps only the latest listener list. A ticker thread posts
 * a flush to the main thread once a second for ten seconds.
 */
public abstract class UpdateNotifier {

    private static Map pendingUpdates = new ConcurrentHashMap();
    private static Thread ticker;

    public UpdateNotifier() {
    }

    static void flushUpdates() {
        postToMainThread();
    }

    private static void notifyListeners(KeyDevice device, List listeners) {
        WeakReference item;
        for (Iterator iterator = listeners.iterator(); iterator.hasNext(); ) {
            item = (WeakReference) iterator.next();
            DeviceListener listener = (DeviceListener) item.get();
            if (listener == null)
                continue;
            try {
                Log.i("EKeyUIUpdater", "notifyUpdateUI: " + device.getSessionSid());
                listener.onDeviceUpdated(device);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A later call for a device with the same sid replaces the stored device and list. A flush
     * notifies each stored device once and removes it.
     */
    public static void scheduleUpdate(KeyDevice device, List listeners) {
        // Devices are equal by sid, and put keeps the key it already holds: removed first, so the
        // device notified is the latest one and not an earlier device of that sid.
        pendingUpdates.remove(device);
        pendingUpdates.put(device, listeners);
        startTicker();
    }


    // flushes the pending updates once per second for ten seconds
    private static void startTicker() {
        // A new ticker starts only when none is alive. Scheduling during a run does not extend it.
        if (ticker == null || !ticker.isAlive()) {
            ticker = new Thread() {

                @Override
                public void run() {
                    for (int i = 0; i < 10; i++) {
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        flushUpdates();
                    }

                }
            };
            ticker.start();
        }
    }

    private static void postToMainThread() {
        // Posts to the main looper so listeners may update UI.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                Iterator iterator = pendingUpdates.entrySet().iterator();
                do {
                    if (!iterator.hasNext())
                        break;
                    Map.Entry entry = (Map.Entry) iterator.next();
                    iterator.remove();
                    notifyListeners((KeyDevice) entry.getKey(), (List) entry.getValue());
                } while (true);
            }
        });
    }
}
