/*
 * Base of every data source. It stores entities through the abstract persist, tells weakly held
 * listeners about each non-silent save on the main thread, and runs a background sync. The
 * listener list and the sync timer are static, so all instances share them. scheduleSync starts a
 * timer that, every minute, processes up to five pending items through processItem and cancels
 * itself after a pass that finds none. Equipment, device and connection-setting lookups build
 * table helpers over getSchemaHelper on each call.
 */
package app.model;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.database.tables.EquipmentConexaoTable;
import app.database.tables.EquipmentDeviceTable;
import app.database.tables.EquipmentTable;
import app.database.tables.SchemaHelper;

public abstract class CoreDataSource {
    /**
     * Holds WeakReference entries. Nothing removes them, and notifyListeners skips entries whose
     * listener was collected.
     */
    private static List listeners = new ArrayList();
    private static Timer updateTimer;
    /**
     * timerLock keeps task runs from overlapping, and scheduleLock guards replacing or clearing
     * updateTimer.
     */
    private static final Object timerLock = new Object();
    private static Object scheduleLock = new Object();

    private Context context;

    protected CoreDataSource(Context context) {
        this.context = context;
    }

    // Processa até 5 itens pendentes e indica se havia algum
    private boolean hasPendingItems() {
        // Each item must be a KeyedRecord and is processed in list order. Any remainder waits for
        // the next tick, one minute later.
        List items = loadPendingItems(5);
        for (Object value : items) {
            KeyedRecord record = (KeyedRecord) value;
            processItem(record);
        }
        return items.size() > 0;
    }

    /**
     * Posting to the main looper lets listeners update the UI whatever thread saved the item.
     */
    protected void dispatchOnMainThread(final BaseEntity item) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyListeners(item);
            }
        });
    }

    /**
     * An exception from one listener is printed, and the remaining listeners still run.
     */
    protected void notifyListeners(BaseEntity item) {
        for (Object listener : listeners) {
            WeakReference wr = (WeakReference) listener;
            DataSourceListener observer = (DataSourceListener) wr.get();
            if (observer != null) {
                try {
                    observer.onItemChanged(item);
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        }
    }

    public void startSync() {
        this.scheduleSync(1000);
    }

    /**
     * Both the instance lock and the static scheduleLock are held, so calls from different
     * instances also replace the timer in turn. Cancelling the old timer stops its future runs but
     * not a run already in progress. Runs repeat at a fixed 60000 ms rate after initialDelay.
     */
    public synchronized void scheduleSync(long initialDelay) {
        synchronized (scheduleLock) {
            try {
                if (updateTimer != null) {
                    updateTimer.cancel();
                }
                updateTimer = new Timer();
                updateTimer.scheduleAtFixedRate(new TimerTask() {
                    // The timer this task runs on; a later scheduleSync replaces updateTimer.
                    private final Timer timer = updateTimer;

                    @Override
                    public void run() {
                        // Tags network traffic from this thread for TrafficStats, using the thread
                        // id cast to int.
                        TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
                        synchronized (timerLock) {
                            // The timer cancels itself after the first pass that finds nothing
                            // pending, unless scheduleSync has replaced it meanwhile. Only a later
                            // call to scheduleSync or startSync restarts syncing.
                            if (!hasPendingItems()) {
                                synchronized (scheduleLock) {
                                    if (updateTimer == timer) {
                                        updateTimer.cancel();
                                        updateTimer = null;
                                    }
                                }
                            }
                        }
                    }
                }, initialDelay, 60000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean save(BaseEntity entity) {
        return this.saveItem(entity, false);
    }

    /**
     * When persist fails, this logs the entity's uuid and class and returns false without
     * notifying. Silent saves persist without notifying.
     */
    public boolean saveItem(BaseEntity entity, boolean silent) {
        if (persist(entity)) {
            if (!silent) {
                dispatchOnMainThread(entity);
            }
            return true;
        }
        Log.w("CondominoCoreDataSource", "Falha ao salvar o item: " + entity.getUuid() + ", tipo: " + entity.getClass().getSimpleName());
        return false;
    }

    protected abstract boolean persist(BaseEntity entity);

    protected abstract void processItem(KeyedRecord i);

    public abstract List loadPendingItems(int count);

    public abstract List loadPassesByEvent(String eventId);

    public abstract Vote findVoteByUuid(String uuid);

    public abstract Message findMessageByUuid(String uuid);

    public abstract List loadAllMessages();

    public abstract Incident findIncidentByUuid(String uuid);

    public abstract TimeSlot findEventByUuid(String uuid);

    public abstract List loadIncidentAttachments(String incidentId);

    public abstract List loadIncidentTypes();

    public abstract VotingItem findVotingItem(String code);

    public abstract Condomino findAccessByUuid(String uuid);

    public abstract List loadAllIncidents();


    public abstract String findServerUrl(String condominioId);

    public abstract void dequeueUpdate(String queueName, String itemUuid);

    public abstract void enqueueUpdate(String queueName, String itemUuid);

    protected abstract SchemaHelper getSchemaHelper();

    /**
     * Only a weak reference is kept, so the caller must hold the listener strongly for it to keep
     * receiving. Adding the same listener twice notifies it twice.
     */
    public void addListener(DataSourceListener dataSourceListener) {
        listeners.add(new WeakReference(dataSourceListener));
    }

    public String findSetting(Gate gate, String section, String key) {
        EquipmentConexaoTable table = new EquipmentConexaoTable(this, this.getSchemaHelper());
        return table.findValueByKeys(gate.getUuid(), section, key);
    }

    public Context getContext() {
        return context;
    }

    public List loadChildren(Gate gate) {
        EquipmentDeviceTable table = new EquipmentDeviceTable(this.getSchemaHelper());
        return table.listByEquipment(this, gate);
    }

    public abstract List loadAllVotes();

    public abstract List loadVotingItems(String voteId);

    /**
     * A null key returns null without a query.
     */
    public Gate findGateByUuid(String mainKey) {
        EquipmentTable table = new EquipmentTable(this, this.getSchemaHelper());
        return mainKey == null ? null : table.findByUuid(mainKey);
    }

    /**
     * Looks up the equipment table by sid first, then falls back to devices and returns the owning
     * gate. Example: if sid 12 is not a gate but is a device of gate G, G is returned; with no
     * match either way, the result is null.
     */
    public Gate findGateBySid(int sid) {
        EquipmentTable table = new EquipmentTable(this, this.getSchemaHelper());
        Gate unit = table.findByColumn("sid", String.valueOf(sid));
        if (unit == null) {
            EquipmentDeviceTable deviceTable = new EquipmentDeviceTable(this.getSchemaHelper());
            NetworkDevice device = deviceTable.findByColumn(this, "sid", String.valueOf(sid));
            if (device != null) {
                unit = device.getEquipment();
            }
        }
        return unit;
    }

    public NetworkDevice findDeviceByUuid(String mainKey) {
        EquipmentDeviceTable deviceTable = new EquipmentDeviceTable(this.getSchemaHelper());
        return mainKey == null ? null : deviceTable.findByUuid(this, mainKey);
    }

    public List loadAllGates() {
        EquipmentTable table = new EquipmentTable(this, this.getSchemaHelper());
        return table.listAll();
    }
}
