/*
 * Finds nearby devices over Wi-Fi Direct, picks which ones to report, connects to them and asks
 * each group owner for its sids over TCP. The flow runs through system callbacks. ensureStarted or
 * startDiscovery create the manager, channel and broadcast receiver. The receiver calls
 * onPeersAvailable, which ranks peers and passes up to two to onDeviceFound. connect sends a P2P
 * request. Once a group forms, onConnectionInfoAvailable starts a thread that queries sids through
 * WifiDeviceClient and reports each one to onSidFound. The connecting flag and the object's lock
 * make a connect wait up to about 16 s for an earlier one, and stop unregisters the receiver and
 * drops the manager.
 */
package wifi.p2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class WifiDirectService implements WifiP2pManager.ChannelListener, WifiP2pManager.PeerListListener, WifiP2pManager.ConnectionInfoListener {

    /**
     * Holds a device with the time it was last reported; onPeersAvailable rewrites seenDate when
     * it reports the device, and the device object from first sight is kept.
     */
    private class PeerEntry {
        public WifiP2pDevice device;
        public Date seenDate;

        public PeerEntry(WifiP2pDevice device, Date seenDate) {
            this.device = device;
            this.seenDate = seenDate;
        }
    }

    /**
     * Both dates are 1 ms after the epoch, so a new entry is old enough to pass the retry delay.
     * The date tie-break in the sort never separates new owners from new other devices.
     */
    final private static Date epochSeen = new Date(1);
    final private static Date defaultSeen = new Date(1);

    private Context context;
    /**
     * Set by ensureStarted and cleared by a failed discoverPeers or by stop.
     */
    private boolean discovering;
    /**
     * Filled by DNS-SD service responses, one add per response, so the same device can appear more
     * than once.
     */
    private List peers = new ArrayList();
    /**
     * Maps a sid, as a decimal string, to the group owner's host; TreeMap orders keys as strings,
     * so "10" sorts before "9".
     */
    private Map hostBySid = new TreeMap();

    private WifiP2pManager p2pManager;
    private WifiP2pManager.Channel p2pChannel;
    private BroadcastReceiver p2pReceiver;
    private IntentFilter intentFilter;
    private int sid;

    private boolean groupRemoved = false;
    /**
     * Read and written from several threads: the connect worker, listener callbacks and
     * onConnectionInfoAvailable. A waiter checks it once a second instead of being woken, since
     * nothing here calls notify.
     */
    private volatile boolean connecting = false;

    /**
     * Keyed by the address plus "/true" or "/false" for group ownership, so one device seen both
     * ways gets two entries; entries are only ever added.
     */
    private Map entriesByKey = new TreeMap();

    /**
     * Written by the TXT record listener and read by the service listener, which replaces a
     * device's name with its sid.
     */
    final HashMap sidByAddress = new HashMap();

    /**
     * Called on a background thread, once per sid, with 0 as the last argument.
     */
    protected abstract void onSidFound(int sid, String host, int extended);
    /**
     * Called from onPeersAvailable, at most twice per peer list.
     */
    public abstract void onDeviceFound(WifiP2pDevice device);

    public WifiDirectService(Context context, int sid) {
        // Only prepares the intent filter; nothing is registered until ensureP2pManager runs.
        this.context = context;
        this.sid = sid;
        intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.wifi.p2p.STATE_CHANGED");
        intentFilter.addAction("android.net.wifi.p2p.PEERS_CHANGED");
        intentFilter.addAction("android.net.wifi.p2p.CONNECTION_STATE_CHANGE");
        intentFilter.addAction("android.net.wifi.p2p.THIS_DEVICE_CHANGED");
    }

    private void fetchSidsFromOwner(final WifiP2pInfo info) {
        // A thread is needed because querySids connects and reads on the caller's thread.
        new Thread() {
            @Override
            public void run() {

                String host = info.groupOwnerAddress.getHostAddress();
                int[] sids = resolveSids(info);

                // A failed query returns an empty array, so nothing is stored or reported.
                for (int sid : sids) {
                    hostBySid.put(String.valueOf(sid), host);
                    onSidFound(sid, host, 0);
                }
            }
        }.start();
    }

    private void registerDnsSdListeners() {
        WifiP2pManager.DnsSdTxtRecordListener txtListener = new WifiP2pManager.DnsSdTxtRecordListener() {
            @Override
            public void onDnsSdTxtRecordAvailable(String fullDomain, Map record,
                                                  WifiP2pDevice device) {
                Log.d("WiFiDirectAbsService", "DnsSdTxtRecord available -" + record.toString());
                // Pular Android Local
                if (!String.valueOf(sid).equals(record.get("sid"))) {
                    sidByAddress.put(device.deviceAddress, (String) record.get("sid"));
                }
            }
        };

        // The rename works only if the device's TXT record arrived before this response; otherwise
        // the device keeps its own name.
        WifiP2pManager.DnsSdServiceResponseListener servListener = new WifiP2pManager.DnsSdServiceResponseListener() {
            @Override
            public void onDnsSdServiceAvailable(String instanceName, String registrationType,
                                                WifiP2pDevice device) {
                // Atualizar o nome do dispositivo com o sid obtido anteriormente no registro TXT
                device.deviceName = sidByAddress.containsKey(device.deviceAddress) ? (String) sidByAddress.get(device.deviceAddress) : device.deviceName;
                Log.i("WiFiDirectAbsService", "Service avaliable: " + device.deviceAddress + " / " + device.deviceName);
                peers.add(device);
                Log.d("WiFiDirectAbsService", "onBonjourServiceAvailable " + instanceName);
            }
        };

        // The listeners are set again on every startDiscovery call, replacing the earlier pair on
        // the channel.
        ensureP2pManager().setDnsSdResponseListeners(p2pChannel, servListener, txtListener);
    }

    private WifiP2pManager ensureP2pManager() {
        // While infrastructure Wi-Fi is connected, this returns null and creates nothing, so each
        // later call checks again.
        if (p2pManager == null) {

            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifi != null && wifi.isConnected()) {
                Log.i("WiFiDirectAbsService", "WiFi conectado não é possivel usar P2P.");
                return null;
            }

            p2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
            if (p2pManager != null) {
                // The channel reports to this object's onChannelDisconnected, and the receiver
                // sends peer lists and connection info back here.
                p2pChannel = p2pManager.initialize(context, context.getMainLooper(), this);
                p2pReceiver = new WifiDirectBroadcastReceiver(p2pManager, p2pChannel, this);
                context.registerReceiver(p2pReceiver, intentFilter);
            }
        }
        return p2pManager;
    }

    /**
     * Matching is by case-sensitive substring; a null name is neither ignored nor preferred.
     */
    private boolean isIgnoredDevice(String deviceName) {
        return (deviceName == null) ? false : (
                deviceName.contains("EPSON") ||
                deviceName.contains("[LG]") ||
                deviceName.contains("[TV]")
        );
    }

    private boolean isPreferredName(String deviceName) {
        return (deviceName == null) ? false : (
                deviceName.contains(":") ||
                deviceName.contains("BRIVERIO")
        );
    }

    /**
     * The success and failure of the removal are both discarded.
     */
    private void removeGroup() {
        if (!groupRemoved && p2pManager != null && p2pChannel != null) {
            p2pManager.removeGroup(p2pChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {}

                @Override
                public void onFailure(int reason) {}
            });
        }
    }

    /**
     * The lock here covers only the manager check; the request runs on a new thread, so waiting
     * for an earlier connect does not block the caller.
     */
    protected synchronized void connect(final WifiP2pDevice device) {
        Log.d("WiFiDirectAbsService", "connect: " + device.deviceAddress);

        if (ensureP2pManager() == null) {
            return;
        }

        new Thread() {
            @Override
            public void run() {

                WifiP2pConfig config = new WifiP2pConfig();
                config.deviceAddress = device.deviceAddress;
                config.wps.setup = WpsInfo.PBC; // Configuração por botão (PBC)

                // Each pass waits up to 1 s and subtracts 1000, and the loop breaks once time
                // drops below zero: 15000 reaches -1000 after 16 passes, so after about 16 s this
                // connect goes ahead even if another is still marked as connecting.
                int time = 15000;
                // The wait and the set happen under the object's lock, which wait releases, so
                // two connect threads cannot both see connecting clear and go ahead.
                synchronized (WifiDirectService.this) {
                    while (connecting) {
                        Log.v("WiFiDirectAbsService", "Aguardando outra conexão: " + time);

                        try {
                            WifiDirectService.this.wait(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        time -= 1000;
                        if (time < 0) {
                            break;
                        }
                    }

                    // Set before the request so another connect waits for it. A successful request
                    // does not clear it; connection info arriving does.
                    connecting = true;
                }
                if (p2pChannel != null && ensureP2pManager() != null) {
                    ensureP2pManager().connect(p2pChannel, config, new WifiP2pManager.ActionListener() {

                        @Override
                        public void onSuccess() {
                            Log.i("WiFiDirectAbsService", "Sucesso na solicitação de conexão P2P: " + device.deviceAddress);
                        }

                        @Override
                        public void onFailure(int reason) {
                            Log.w("WiFiDirectAbsService", "Falha na conexão P2P: " + device.deviceAddress);
                            // Clearing the flag lets a waiting connect go ahead at its next
                            // one-second check.
                            connecting = false;
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * A failed discoverPeers resets discovering, so the next call runs ensureStarted again. Without
     * the permissions ensureStarted checks, nothing is requested.
     */
    protected void startDiscovery() {
        // While discovering is already set, the permission check is skipped and discovery is
        // simply requested again.
        if (!discovering && !ensureStarted()) {
            return;
        }

        if (ensureP2pManager() == null) {
            return;
        }

        ensureP2pManager().discoverPeers(p2pChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.i("WiFiDirectAbsService", "WifiP2pManager.ActionListener: onSuccess()");
            }

            @Override
            public void onFailure(int reason) {
                discovering = false;
                Log.i("WiFiDirectAbsService", "WifiP2pManager.ActionListener: onFailure(" + reason + ")");
            }
        });
        registerDnsSdListeners();
    }

    @Override
    public void onChannelDisconnected() {

    }

    /**
     * Only a formed group with a known owner address starts the sid lookup. connecting is cleared
     * in every case, which lets a waiting connect go ahead.
     */
    @Override
    public synchronized void onConnectionInfoAvailable(WifiP2pInfo info) {

        if (info.groupOwnerAddress != null) {
            Log.i("WiFiDirectAbsService", "onConnectionInfoAvailable: " + info.groupOwnerAddress.getHostAddress() + ", info.isGroupOwner: " + info.isGroupOwner);
        }

        if (info.groupOwnerAddress != null) {
            if (info.groupFormed) {
                fetchSidsFromOwner(info);
            } else {
                Log.i("WiFiDirectAbsService", "Equipamento ignorado NOT groupFormed: " + info.groupOwnerAddress.getHostAddress());
            }
        }

        this.connecting = false;
    }

    @Override
    public void onPeersAvailable(WifiP2pDeviceList peers) {
        for (WifiP2pDevice device : peers.getDeviceList()) {
            String key = device.deviceAddress + "/" + device.isGroupOwner();
            if (!entriesByKey.containsKey(key)) {
                Log.i("WiFiDirectAbsService", "Device name: " + device.deviceName);
                entriesByKey.put(key, new PeerEntry(device, device.isGroupOwner() ? epochSeen : defaultSeen));
            }
        }

        List list = new ArrayList();
        list.addAll(entriesByKey.values());

        // Order: non-ignored before ignored, preferred names first, non-owners before owners, then
        // newer seenDate first. Collections.sort is stable, so ties keep key order.
        Collections.sort(list, new Comparator() {

            // The ignored test decides first, so an ignored device with a preferred name still
            // sorts after every device that is not ignored.
            public int compareEntries(PeerEntry lhs, PeerEntry rhs) {
                if (isIgnoredDevice(lhs.device.deviceName) && !isIgnoredDevice(rhs.device.deviceName)) {
                    return 1;
                } else
                if (isIgnoredDevice(rhs.device.deviceName) && !isIgnoredDevice(lhs.device.deviceName)) {
                    return -1;
                } else {
                    if (isPreferredName(rhs.device.deviceName) && !isPreferredName(lhs.device.deviceName)) {
                        return 1;
                    } else if (isPreferredName(lhs.device.deviceName) && !isPreferredName(rhs.device.deviceName)) {
                        return -1;
                    } else if (lhs.device.isGroupOwner() && !rhs.device.isGroupOwner()) {
                        return 1;
                    } else if (rhs.device.isGroupOwner() && !lhs.device.isGroupOwner()) {
                        return -1;
                    } else {
                        return rhs.seenDate.compareTo(lhs.seenDate);
                    }
                }
            }

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareEntries((PeerEntry) lhs, (PeerEntry) rhs);
            }
        });

        // Counts reported devices only; ignored and too-recent entries do not use up the limit of
        // two.
        int i = 0;
        for (Object entry : list) {
            WifiP2pDevice device = ((PeerEntry) entry).device;

            // Pular impressoras e TVs (nem tenta conexão)
            if (isIgnoredDevice(device.deviceName)) {
                continue;
            }

            Log.v("WiFiDirectAbsService", device.toString());

            String key = device.deviceAddress + "/" + device.isGroupOwner();
            Date lastSeen = ((PeerEntry) entry).seenDate;
            // For example, a non-owner reported 1000 ms ago is skipped, and at 1500 ms it is
            // reported again; an owner needs 7000 ms.
            int retryDelay = device.isGroupOwner() ? 7000 : 1500;
            if ((new Date().getTime() - lastSeen.getTime()) >= retryDelay) {

                // The retry delay runs from this report.
                ((PeerEntry) entry).seenDate = new Date();
                onDeviceFound(device);

                /*
                 *  Max de Sincronizações em Paralelo
                 */
                if (++i >= 2) {
                    break;
                }
            } else {
                Log.d("WiFiDirectAbsService", "Equipamento ignorado: " + key);
            }
        }
    }

    protected Context getContext() {
        return context;
    }

    /**
     * Blocks on a TCP exchange with the owner at port 50001. The method is protected, so a
     * subclass can supply another lookup.
     */
    protected int[] resolveSids(WifiP2pInfo info) {
        int[] sids = WifiDeviceClient.querySids(info.groupOwnerAddress.getHostAddress(), 50001);
        return sids;
    }

    protected boolean isDiscovering() {
        return discovering;
    }

    /**
     * Checks fine location first, then network state, and logs only the first one missing. With
     * both granted, discovering becomes true only if the manager could be obtained, which fails
     * while infrastructure Wi-Fi is connected.
     */
    public boolean ensureStarted() {
        if (isDiscovering()) {
            return true;
        }

        String permMissing = null;
        if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            permMissing = "ACCESS_FINE_LOCATION";
        } else if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED) {
            permMissing = "ACCESS_NETWORK_STATE";
        } else {
            this.discovering = ensureP2pManager() != null;
            return this.discovering;
        }

        Log.i("WiFiDirectAbsService", "Permissão não garantida: 'Manifest.permission." + permMissing + "'.");
        return false;
    }

    /**
     * The manager is dropped so the next start creates a new one and registers a new receiver. The
     * receiver registered with the manager is removed even after a failed discoverPeers reset
     * discovering. Failures are logged, and the method always returns true.
     */
    public boolean stop() {
        if (p2pReceiver != null) {
            try {
                removeGroup();
                // If unregistering throws, the failure is logged and the fields below are still
                // cleared.
                context.unregisterReceiver(p2pReceiver);
            } catch (Exception e) {
                Log.d("WiFiDirectAbsService", "Falha ao parar o P2P.", e);
            }
            this.p2pReceiver = null;
            // p2pChannel is kept, but the next ensureP2pManager creates a new one anyway.
            this.p2pManager = null;
        }
        this.discovering = false;
        return true;
    }


}
