/*
 * Models one controllable device, identified by its sid, together with the transports that reach
 * it and the listeners watching it. Its fields are filled from a gate config or from JSON in the
 * same layout toJsonBytes writes, and identity fields already set are kept. sendCommand fans a
 * command out over the interfaces, one DeviceActionThread each, starting tier 1 first and
 * returning the first success. Interface and data changes call notifyChanged, which hands the
 * device and its weak listener list to UpdateNotifier unless the device is silent.
 */
package ekey.device;

import android.content.Context;
import android.net.Uri;
import android.util.JsonWriter;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import br.com.briverio.condomino.R;

import app.model.Gate;
import app.model.NetworkDevice;
import app.util.JsonWrapper;
import app.util.TextHelper;

public class KeyDevice implements InterfaceListener, Serializable {
    /**
     * Shared by all devices; getUniqueId takes the next value the first time it is called on a
     * device.
     */
    private static int idCounter;
    private int uniqueId = 0;
    private List actions = new ArrayList();
    private String address;
    private AccessMode connectionMode;
    private double proximityDistance;
    private String cuuid;
    private String alias;
    private boolean silent;
    /**
     * sessionSid is the top-level "sid" of the JSON, while sid identifies this device and alone
     * drives equals and hashCode.
     */
    private int sessionSid;
    private int priority;
    private int sid;
    private Date lastUpdate;
    private List history;
    private String name;
    /**
     * Holds WeakReferences to DeviceListener, so a listener no longer strongly referenced
     * elsewhere stops being notified.
     */
    private List listeners;
    private boolean visible;
    private Context context;
    private String condominioId;
    private String condominioName;
    /**
     * Synchronized list; readers copy it before iterating so a concurrent updateInterface does not
     * break their loop.
     */
    private List interfaces;

    /**
     * Starts one DeviceActionThread for each interface whose getSendTier equals the given tier,
     * and appends it to threads. Each thread gets timeoutMS as its own deadline, counted from now.
     * Returns how many threads were started, which is 0 when no interface is in this tier.
     */
    private int startSendThreads(String action, Map extras, int sessionId, int tier, List threads, long timeoutMS) {
        int threadStarted = 0;
        for (Iterator iterator = new ArrayList(interfaces).iterator(); iterator.hasNext(); ) {
            CommunicationInterface face = (CommunicationInterface) iterator.next();
            if (tier == face.getSendTier()) {
                Thread sendThread = new DeviceActionThread(face, action, extras, sessionId, timeoutMS);
                threads.add(sendThread);
                sendThread.start();
                threadStarted++;
            }
        }

        return threadStarted;
    }

    /**
     * Joined with newlines, the reverse of setActionsFromText.
     */
    private String getActionsText() {
        return TextHelper.<String>join(actions, "\n");
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /**
     * Used by isReady: iterates a copy and keeps only interfaces that report isConnected.
     */
    private List getReadyInterfaces() {
        List result = new ArrayList();
        List copy = new ArrayList();
        copy.addAll(interfaces);
        for (Iterator iterator = copy.iterator(); iterator.hasNext(); ) {
            CommunicationInterface face = (CommunicationInterface) iterator.next();
            if (face.isConnected())
                result.add(face);
        }

        return result;
    }

    public void setActions(List actions) {
        this.actions = actions;
    }

    /**
     * Accepts a full URL with the fixed prefix or a bare query string, which is appended to that
     * prefix. Returns the cuuid only when sid is also present: "sid=12&cuuid=abc" gives "abc",
     * "cuuid=abc" gives null.
     */
    public static String parseCuuid(String payload) {
        Uri uri = Uri.parse(payload.startsWith("http://qr.example/") ? payload : ("http://qr.example/?" + payload));
        return (uri.getQueryParameter("sid") != null && uri.getQueryParameter("cuuid") != null) ? uri.getQueryParameter("cuuid") : null;
    }

    /**
     * Uses the same rule as parseCuuid, but returns 0 when either parameter is missing or the sid
     * is not a number. Example: "sid=12&cuuid=abc" gives 12.
     */
    public static int parseSid(String payload) {
        Uri uri = Uri.parse(payload.startsWith("http://qr.example/") ? payload : ("http://qr.example/?" + payload));
        Integer sid = (uri.getQueryParameter("sid") != null && uri.getQueryParameter("cuuid") != null) ? parseInteger(uri.getQueryParameter("sid")) : null;
        return sid == null ? 0 : sid.intValue();
    }

    /**
     * Lists running interfaces by their size-4 display text and counts finished ones. With
     * remainingMs 3500: no threads gives "(Procurando... / 3 seg)"; two finished gives "(Sem
     * sucesso [2]... / 3 seg)"; A running and one finished gives "(A [1]... / 3 seg)".
     */
    public static String buildStatusText(List threads, int remainingMs) {
        StringBuilder sb = new StringBuilder();
        int finished = 0;
        for (Iterator i = threads.iterator(); i.hasNext(); ) {
            DeviceActionThread tr = (DeviceActionThread) i.next();
            if (tr.isRunning()) {
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append(tr.getCommInterface().getDisplayText(4));
            } else {
                finished++;
            }
        }

        if (sb.length() + finished == 0) {
            sb.setLength(0);
            sb.append("Procurando");
        }
        if (sb.length() == 0) {
            sb.setLength(0);
            sb.append("Sem sucesso");
        }
        if (finished > 0)
            sb.append(" [" + finished + "]");
        // Integer division truncates, so 999 ms shows as 0 seg.
        return "(" + sb.toString() + "... / " + remainingMs / 1000 + " seg)";
    }

    public void setCondominioName(String condominioName) {
        this.condominioName = condominioName;
    }

    public void setCondominioId(String condominioId) {
        this.condominioId = condominioId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSessionSid(int sessionSid) {
        this.sessionSid = sessionSid;
    }

    public void setCuuid(String cuuid) {
        this.cuuid = cuuid;
    }

    public void setProximityDistance(double distance) {
        proximityDistance = distance;
    }

    /**
     * Returns null for null, empty, non-numeric or out-of-int-range input, so parseSid falls back
     * to 0.
     */
    private static Integer parseInteger(String input) {
        Integer result;
        if (input == null || "".equals(input))
            result = null;
        else
            try {
                result = Integer.valueOf(Integer.parseInt(input));
            } catch (Exception e) {
                result = null;
            }
        return result;
    }

    /**
     * Returns the first successful response from any interface; otherwise, once all threads finish
     * or 15.5 s of sleeps are used, it returns null when no failures were collected, the single
     * failure as is, or a combined failure. With one interface per tier the deadlines are 15500,
     * 14500 and 13500 ms, and polling then has 12500 ms, 25 rounds of 500 ms. Threads still
     * running at return are left to finish on their own.
     */
    public CommandResponse sendCommand(String action, Map extras, int sessionId, ProgressListener progress) {
        List responses = new ArrayList();
        List threads = new ArrayList();
        int remainingMS = 15500;
        // Start the interfaces tier by tier (1..3), then poll the threads until time runs out
        int tier = 1;
        for (; tier <= 3; tier++) {
            int newThreads = startSendThreads(action, extras, sessionId, tier, threads, remainingMS);
            // The one-second pause, taken only when this tier started threads, gives them a head
            // start before the next tier and is charged to the budget.
            if (newThreads > 0)
                try {
                    Thread.sleep(1000L);
                    remainingMS -= 1000;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            Iterator iterator = threads.iterator();
            do {
                if (!iterator.hasNext())
                    break;
                DeviceActionThread tr = (DeviceActionThread) iterator.next();
                if (!tr.isRunning()) {
                    CommandResponse r = tr.getResult();
                    if (r != null) {
                        // Clearing the result stops the later polling loop from collecting the
                        // same response again.
                        tr.setResult(null);
                        if (r.isSuccess())
                            return r;
                        responses.add(r);
                    }
                }
            } while (true);
            // progress must not be null; it is called once per tier and once per polling round.
            progress.onProgress(threads, remainingMS);
        }

        // Reached only when no interface had tier 1, 2 or 3.
        if (threads.size() == 0)
            return new CommandResponse(false, ResultCodes.CODE_INTERNAL_ERROR, context.getString(R.string.ekey_msg_no_interface));
        do {
            if (remainingMS <= 0)
                break;
            int threadsFinished = 0;
            Iterator iterator = threads.iterator();
            while (iterator.hasNext()) {
                DeviceActionThread tr = (DeviceActionThread) iterator.next();
                if (!tr.isRunning()) {
                    CommandResponse r = tr.getResult();
                    if (r != null) {
                        tr.setResult(null);
                        if (r.isSuccess())
                            return r;
                        responses.add(r);
                    }
                    // Counts every stopped thread, including those whose result was taken earlier
                    // or was null.
                    threadsFinished++;
                }
            }
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            remainingMS -= 500;
            progress.onProgress(threads, remainingMS);
            // All threads are done before the budget runs out.
            if (threadsFinished == threads.size()) {
                // Same choice as on timeout but with CODE_NO_RESPONSE; zero collected failures
                // means every thread ended with a null result.
                switch (responses.size()) {
                    case 0:
                        return null;

                    case 1:
                        return (CommandResponse) responses.get(0);
                }
                return new CommandResponse(false, ResultCodes.CODE_NO_RESPONSE, context.getString(R.string.ekey_msg_no_success));
            }
        } while (true);
        // Budget used up with threads still running.
        switch (responses.size()) {
            case 0:
                return null;

            case 1:
                return (CommandResponse) responses.get(0);
        }
        return new CommandResponse(false, ResultCodes.CODE_GENERAL_ERROR, context.getString(R.string.ekey_msg_no_success));
    }

    /**
     * Splits on newline into one action per line; null or empty text gives an empty list, and
     * trailing empty lines are dropped by split.
     */
    public void setActionsFromText(String actions) {
        List actionList = new ArrayList();
        if (!TextHelper.isNullOrEmpty(actions)) {
            String actionItems[] = actions.split("\n");
            String actionName;
            for (int i = 0; i < actionItems.length; i++) {
                actionName = actionItems[i];
                actionList.add(actionName);
            }

        }
        setActions(actionList);
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setSid(int sid) {
        this.sid = sid;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setConnectionMode(AccessMode connectionMode) {
        this.connectionMode = connectionMode;
    }


    /**
     * Writes a compact JSON object with the condominium fields and a one-element "dispositivos"
     * array for this device; returns null if writing fails.
     */
    public byte[] toJsonBytes() {
        byte[] result;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(bos, "UTF-8"));
            writer.setIndent("");
            writer.beginObject();
            writer.name("id").value(getCuuid());
            writer.name("nome").value(getName());
            // The outer "sid" is sessionSid and the inner one is sid; updateFromJson reads them
            // back from the same places.
            writer.name("sid").value(getSessionSid());
            writer.name("visivel").value(isVisible());
            writer.name("condominio_id").value(getCondominioId());
            writer.name("condominio_nome").value(getCondominioName());
            writer.name("dispositivos");
            writer.beginArray();
            writer.beginObject();
            writer.name("nome").value(getDisplayName());
            writer.name("acoes").value(getActionsText());
            writer.name("sid").value(getSid());
            writer.name("visivel").value(isVisible());
            writer.endObject();
            writer.endArray();
            writer.endObject();
            // Closing flushes the OutputStreamWriter into bos; without it toByteArray could return
            // an incomplete document.
            writer.close();
            byte[] data = bos.toByteArray();
            result = data;
        } catch (IOException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    public void touch() {
        lastUpdate = new Date();
        notifyChanged();
    }

    @Override
    public void onInterfaceChanged(CommunicationInterface face) {
        notifyChanged();
    }

    /**
     * Keeps at most one interface per type by replacing any of the same type. The loop runs
     * backwards so removals do not shift the indices still to be visited, and holds the list's
     * lock so another update cannot remove an index in between.
     */
    public void updateInterface(CommunicationInterface interfacePrc) {
        synchronized (interfaces) {
            for (int i = interfaces.size() - 1; i >= 0; i--) {
                CommunicationInterface face = (CommunicationInterface) interfaces.get(i);
                if (face.getType() == interfacePrc.getType())
                    interfaces.remove(face);
            }

            interfaces.add(interfacePrc);
        }
        touch();
    }

    public void addListener(DeviceListener listener) {
        // Only a weak reference is stored, so the caller must keep its own reference for callbacks
        // to keep arriving.
        listeners.add(new WeakReference(listener));
    }

    public List getActions() {
        return actions;
    }

    /**
     * Two devices are equal when their sid matches, whatever their other fields; UpdateNotifier
     * relies on this to keep one pending update per sid.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (obj instanceof KeyDevice) {
            KeyDevice device = (KeyDevice) obj;
            return sid == device.sid;
        } else {
            return super.equals(obj);
        }
    }

    public KeyDevice(Context context, int sidPrc) {
        connectionMode = AccessMode.NONE;
        silent = false;
        lastUpdate = new Date();
        history = new ArrayList();
        listeners = new ArrayList();
        // Synchronized so updateInterface can lock it and readers can copy it consistently.
        interfaces = Collections.synchronizedList(new ArrayList());
        this.context = context;
        setSid(sidPrc);
    }

    public String getCondominioName() {
        return condominioName;
    }

    public String getCondominioId() {
        return condominioId;
    }

    @Override
    public int hashCode() {
        return sid;
    }

    public String getName() {
        return name;
    }

    public int getSessionSid() {
        return sessionSid;
    }

    public String getCuuid() {
        return cuuid;
    }

    /**
     * Lazily assigned: the first device asked gets 1, the next 2, and the value then stays fixed.
     */
    public int getUniqueId() {
        if (uniqueId == 0)
            uniqueId = ++idCounter;
        return uniqueId;
    }

    /**
     * Returns the first interface of that type, or null; updateInterface keeps at most one per
     * type.
     */
    public CommunicationInterface findInterface(InterfaceType type) {
        for (Iterator iterator = new ArrayList(interfaces).iterator(); iterator.hasNext(); ) {
            CommunicationInterface face = (CommunicationInterface) iterator.next();
            if (type.equals(face.getType()))
                return face;
        }

        return null;
    }

    public CommunicationInterface.ConnectionStatus getInterfaceStatus(InterfaceType type) {
        for (Iterator iterator = new ArrayList(interfaces).iterator(); iterator.hasNext(); ) {
            CommunicationInterface face = (CommunicationInterface) iterator.next();
            if (type.equals(face.getType()))
                return face.getStatus();
        }

        // A type with no interface reads as UNKNOWN, the same as a new interface that has not
        // reported yet.
        return CommunicationInterface.ConnectionStatus.UNKNOWN;
    }

    public String getDisplayName() {
        return TextHelper.isNullOrEmpty(alias) ? getName() : alias;
    }

    public int getSid() {
        return sid;
    }

    public boolean isVisible() {
        return visible;
    }


    @Override
    public String toString() {
        String result;
        try {
            result = new String(toJsonBytes(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            result = super.toString();
        }
        return result;
    }

    public AccessMode getConnectionMode() {
        return connectionMode;
    }

    /**
     * Requires the four identity fields to be non-null (empty strings pass) and at least one
     * connected interface.
     */
    public boolean isReady() {
        return cuuid != null && condominioId != null && name != null && condominioName != null && !getReadyInterfaces().isEmpty();
    }

    /**
     * Identity fields are filled only while empty, so existing values win. The child with this
     * sid supplies visibility, alias and actions; without one, a gate whose own sid matches
     * supplies only visibility. Always returns true.
     */
    public boolean updateFromConfig(Gate gate) {
        if (TextHelper.isNullOrEmpty(getName()))
            setName(gate.getName());
        if (TextHelper.isNullOrEmpty(getCuuid()))
            setCuuid(gate.getUuid());
        if (TextHelper.isNullOrEmpty(getCondominioId()))
            setCondominioId(gate.getCondominiumId());
        if (TextHelper.isNullOrEmpty(getCondominioName()))
            setCondominioName(gate.getCondominiumName());
        NetworkDevice device = gate.findChildBySid(getSid());
        if (device != null) {
            setVisible(device.isVisible());
            setAlias(device.getName());
            setActionsFromText(device.getActions());
        } else if (gate.getSid() == getSid()) {
            setVisible(gate.isVisible());
        } else {
            Log.w("EKeyDevice", String.format("SID não localidado: %d", new Object[]{Integer.valueOf(getSid())}));
        }
        return true;
    }

    /**
     * Reads the layout toJsonBytes writes. The top-level sid replaces sessionSid only when
     * positive; with a child, alias, actions, sid and visibility are overwritten from it,
     * otherwise visibility comes from the top level. Always returns true after touch notifies
     * listeners.
     */
    public boolean updateFromJson(JsonWrapper mainJson, JsonWrapper child) {
        if (TextHelper.isNullOrEmpty(getName()))
            setName(mainJson.<String>getString("nome"));
        if (TextHelper.isNullOrEmpty(getCuuid()))
            setCuuid(mainJson.<String>getString("id"));
        if (mainJson.<Integer>getInteger("sid").intValue() > 0)
            sessionSid = mainJson.getInteger("sid").intValue();
        if (TextHelper.isNullOrEmpty(getCondominioId()))
            setCondominioId(mainJson.<String>getString("condominio_id"));
        if (TextHelper.isNullOrEmpty(getCondominioName()))
            setCondominioName(mainJson.<String>getString("condominio_nome"));
        if (child != null) {
            setAlias(child.<String>getString("nome"));
            setActionsFromText(child.<String>getString("acoes"));
            setSid(child.<Integer>getInteger("sid").intValue());
            setVisible(child.getBoolean("visivel"));
        } else {
            setVisible(mainJson.getBoolean("visivel"));
        }
        touch();
        return true;
    }

    /**
     * A silent device sends no updates; otherwise UpdateNotifier queues it by sid and delivers it
     * on the main thread during a one-second ticker.
     */
    protected void notifyChanged() {
        if (silent)
            return;
        Log.i("EKeyDevice", "notifyUpdate: " + getSessionSid());
        UpdateNotifier.scheduleUpdate(this, listeners);
    }

    public enum AccessMode {
        NONE('N'),
        PROXIMITY('P'),
        REMOTE('R');

        private char code;

        private AccessMode(char code) {
            this.code = code;
        }

        /**
         * Reads only the first character, case-sensitively: "Remote" gives REMOTE; "remote", null
         * or "" give NONE.
         */
        public static AccessMode parseMode(String input) {
            AccessMode mode;
            if (input == null || input.length() <= 0) {
                mode = NONE;
            } else {
                char c = input.charAt(0);
                switch (c) {
                    case 82: // 'R'
                        mode = REMOTE;
                        break;
                    case 80: // 'P'
                        mode = PROXIMITY;
                        break;
                    default:
                        mode = NONE;
                        break;
                }
            }
            return mode;
        }
    }

    /**
     * Used as the key for updateInterface's one-interface-per-type rule and for lookups by type.
     */
    public enum InterfaceType {
        BLUETOOTH,
        NFC,
        RFID,
        WIFI_DIRECT,
        INTRANET,
        INTERNET,
        KEYBOARD,
    }
}
