/*
 * Drives the device-list screen under Robolectric against a local DeviceStandIn and StubServer,
 * checking that a gate command reaches the device over each channel and that the pass it carries
 * ends up marked in the app database. Before each test the stores are cleared, an account is
 * activated, and the test's own EKeyClientService instance is registered so that every bind from a
 * screen reaches it. After each test the serial AsyncTask queue is drained, every screen opened
 * through the helpers is destroyed, the service is destroyed, and InternetChannel threads are
 * joined before both servers stop. Helpers open the list directly or through the home screen, hand
 * the screens' service starts to onStartCommand by hand, simulate BLE advertising and GATT
 * answers, and read results from the device's recorded commands and from the senha table.
 */
package br.com.briverio.ekeyclient;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.AppTestSupport.activate;
import static testing.AppTestSupport.resetStores;
import static testing.AppTestSupport.startServer;
import static testing.AppTestSupport.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import app.database.tables.AppDatabaseHelper;
import app.model.Condomino;
import app.model.DataSourceHolder;
import br.com.briverio.condomino.R;
import br.com.briverio.condomino.ui.HomeActivity;
import ekey.device.BleProtocol;
import ekey.device.CommunicationInterface;
import ekey.device.KeyDevice;
import stubs.device.DeviceStandIn;
import stubs.server.StubServer;
import wifi.p2p.WifiDirectBroadcastReceiver;

/**
 * Opening a gate from the device list, over the intranet TCP channel, over the internet channel
 * (server stand-in handing the command to the device stand-in), over Bluetooth LE and over Wi-Fi
 * Direct; devices that advertise one after the other while the list is open appear in it.
 */
@RunWith(RobolectricTestRunner.class)
public class EKeyActivityTest {
    private Application app;
    private DeviceStandIn device;
    private StubServer server;
    /**
     * The one service instance that every bind in the test resolves to; tests read gates from its
     * manager and deliver started intents to it themselves.
     */
    private EKeyClientService service;
    /**
     * Every activity controller opened through the helpers, kept so teardown can destroy them all.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * The activated account; its generated code is what the first test expects to see on the gate
     * row.
     */
    private Condomino account;
    /** Characteristics whose reads the radio's GATT server refuses. */
    private final List<UUID> refusedReads = new ArrayList<>();

    @Before
    public void startStandIns() throws Exception {
        // P2pStandIn's refuses and connects are static and carry over from test to test, so they
        // are reset here along with the stores.
        resetStores();
        P2pStandIn.refuses = false;
        P2pStandIn.connects = 0;
        app = RuntimeEnvironment.getApplication();
        device = DeviceStandIn.start(0);
        server = startServer(app);
        // The server hands this address out as the gate's intranet endpoint, so the gates it
        // supplies reach the running device.
        server.setDevice("127.0.0.1", device.getPort());
        Condomino account = activate(app, "5001", "4321");
        // The account is saved with its active flag set before the service is built; the field
        // keeps it for the code assertion.
        account.setActive(true);
        DataSourceHolder.getInstance(app).save(account);
        this.account = account;
        service = Robolectric.buildService(EKeyClientService.class).create().get();
        // From here on, binding EKeyClientService from any screen yields this instance's binder
        // instead of creating another service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EKeyClientService.class), service.onBind(null));
    }

    @After
    public void stopStandIns() throws Exception {
        // The fetches the screens queued (the home's sync among them) end against this test's servers.
        CountDownLatch drained = new CountDownLatch(1);
        // The serial executor runs tasks in the order they were queued, so this countdown fires
        // only after everything queued before it has run.
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        waitFor(() -> drained.getCount() == 0);
        // Closed screens keep no window, so late device updates lay out nothing in a later test.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        // The service goes down before the servers, after every screen that could call it has been
        // destroyed.
        service.onDestroy();
        // The service's delayed preload would otherwise store this test's gates in the next test's caches.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // Any live thread with an InternetChannel frame on its stack is waited on, up to 60 s
            // each.
            if (Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith("ekey.app.InternetChannel"))) {
                thread.getKey().join(60000);
            }
        }
        // The servers stop last, once nothing left running should still talk to them.
        device.stop();
        server.stop();
    }

    @Test
    public void opensOverTheIntranetAndShowsTheFailureWithTheDeviceStopped() throws Exception {
        Activity activity = openGate();
        ListView rows = rows(activity);
        // The row is rendered fresh from the adapter at gate 1001's position; its code view must
        // show the account's generated code.
        TextView code = rows.getAdapter().getView(position(activity), null, rows).findViewById(R.id.senha_txt);
        assertEquals(account.getGeneratedCode(true), code.getText().toString());
        // The list finishes itself once the command has been answered.
        waitFor(activity::isFinishing);
        assertEquals("Comando enviado: Acesso liberado.", ShadowToast.getTextOfLatestToast());
        // The device recorded AC=AB and the server logged no command, so the command went straight
        // over the intranet.
        assertEquals("AB", device.getCommands().get(0).get("AC"));
        assertTrue(server.getRecords("comandos").isEmpty());
        // The command's SE value is looked up in the senha table, where the pass must now read
        // 'Utilizada'.
        assertEquals("Utilizada", passStatus(device.getCommands().get(0).get("SE")));

        // With the device gone, the next open cannot be answered and the screen shows a dialog
        // titled 'Erro desconhecido' instead of finishing.
        device.stop();
        openGate();
        waitFor(() -> "Erro desconhecido".equals(latestDialogTitle()));
    }

    @Test
    public void opensOverTheInternetFromAScannedDeviceCode() throws Exception {
        // The gates stored by the preload get an intranet address that leads nowhere, so only the
        // internet channel answers.
        ServerSocket closed = new ServerSocket(0);
        // Binding a free port and closing it again leaves a port number with no listener behind
        // it.
        closed.close();
        server.setDevice("127.0.0.1", closed.getLocalPort());
        Activity activity = open();
        // The scan button starts the scanner; its result is handed back as if a code naming sid
        // 1001 and the device's cuuid had been read.
        activity.findViewById(R.id.ekey_qrcode_btn).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("scan_result", "sid=1001&cuuid=equip001-0000-4000-8000-000000000001"));
        KeyDevice gate = service.getManager().getDevice(1001);
        // Once the gate has both interfaces, the dead intranet address is stored; only then is the
        // server pointed back at the live device, which it reaches for internet commands.
        waitFor(() -> gate.findInterface(KeyDevice.InterfaceType.INTERNET) != null && gate.findInterface(KeyDevice.InterfaceType.INTRANET) != null);
        server.setDevice("127.0.0.1", device.getPort());
        chooseOpen(activity);
        waitFor(activity::isFinishing);
        // The server's 'comandos' record shows action AB, so the command went through the server.
        assertEquals("AB", server.getRecords("comandos").get(0).get("action"));
        assertEquals("Utilizada", passStatus(device.getCommands().get(0).get("SE")));

        // The server now cannot reach the device, and the screen reports the refusal in its dialog
        // title.
        device.stop();
        openGate();
        waitFor(() -> "O dispositivo recusou o comando".equals(latestDialogTitle()));
    }

    @Test
    public void aDeviceLinkWhoseSidIsNotANumberIsLeftAlone() throws Exception {
        // Robolectric records started services without running them, so any start that
        // forwardIntent issued is drained below and handed to the bound instance by hand.
        EKeyClientService.forwardIntent(app, new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://qr.example/?sid=portao&cuuid=equip001-0000-4000-8000-000000000001")));
        // The service takes the link without failing.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(started, 0, 0);
        }
    }

    @Test
    public void opensOverBluetoothLeAGateThatAdvertisesWhileTheListIsOpen() throws Exception {
        // The intranet address stored for the gate leads nowhere now; the radio reaches the device.
        device.stop();
        // The device is restarted on a new free port; relay() reaches it through getPort, while
        // the address stored for the gate is stale.
        device = DeviceStandIn.start(0);
        Activity activity = openFromHome();
        // This gate advertises an empty action list.
        advertise("00:11:22:33:10:01", 1001, "Portão Social", "");
        KeyDevice gate = service.getManager().getDevice(1001);
        // Connected once its services are found; ready once the device's data has been read.
        waitFor(() -> gate.getInterfaceStatus(KeyDevice.InterfaceType.BLUETOOTH) == CommunicationInterface.ConnectionStatus.AVALIABE);
        chooseOpen(activity);
        waitFor(activity::isFinishing);
        assertEquals("Comando enviado: Acesso liberado.", ShadowToast.getTextOfLatestToast());
        assertEquals("AB", device.getCommands().get(0).get("AC"));
        // The device saw SS=1001, the sid this gate advertised and returned from its
        // SESSION_SID_UUID characteristic.
        assertEquals("1001", device.getCommands().get(0).get("SS"));
        assertEquals("Utilizada", passStatus(device.getCommands().get(0).get("SE")));
    }

    @Test
    public void twoDevicesThatAdvertiseOneAfterTheOtherWhileTheListIsOpenAppearWithTheActionsTheyReport() throws Exception {
        Activity activity = openFromHome();
        // Two actions, one per line as code:label; the dialog is expected to list the two labels
        // followed by Cancelar.
        advertise("00:11:22:33:10:03", 1003, "Portão de Serviço", "AB:Abrir\nFE:Fechar");
        KeyDevice gate = service.getManager().getDevice(1003);
        // The actions arrive with the device's last read.
        waitFor(() -> gate.getActions().size() == 2);
        tapRow(activity, gate);
        assertEquals(Arrays.asList("Abrir", "Fechar", "Cancelar"),
                Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The scan stopped at that sighting; the service asks for it again while the list is in front.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        advertise("00:11:22:33:10:04", 1004, "Garagem", "AB:Abrir");
        KeyDevice second = service.getManager().getDevice(1004);
        waitFor(() -> second.getActions().size() == 1);
        tapRow(activity, second);
        assertEquals(Arrays.asList("Abrir", "Cancelar"), Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
    }

    @Test
    public void aGateWhoseRadioRefusesOneReadStillReadsTheRestAndBecomesAvailable() throws Exception {
        openFromHome();
        // Added before advertising, so characteristic() builds CONDOMINIO_NAME_UUID without
        // PROPERTY_READ and that read is refused.
        refusedReads.add(BleProtocol.CONDOMINIO_NAME_UUID);
        advertise("00:11:22:33:10:05", 1005, "Garagem Norte", "AB:Abrir");
        KeyDevice gate = service.getManager().getDevice(1005);
        // Both the actions and the ready state must arrive even though one read failed.
        waitFor(() -> gate.getActions().size() == 1
                && gate.getInterfaceStatus(KeyDevice.InterfaceType.BLUETOOTH) == CommunicationInterface.ConnectionStatus.AVALIABE);
    }

    @Test
    @Config(shadows = P2pStandIn.class)
    public void opensOverWifiDirectFromThePeerAndConnectionTheSystemHandsIn() throws Exception {
        // Only the group owner answers, on the port the app uses over Wi-Fi Direct.
        device.stop();
        // The device listens on 50001 on the loopback address, which is the group owner address
        // handed in below.
        device = DeviceStandIn.start(50001);
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_NETWORK_STATE");
        Activity activity = openFromHome();
        WifiP2pDevice owner = new WifiP2pDevice();
        owner.deviceAddress = "02:00:00:00:10:02";
        // The peers broadcast makes the app request peers, which P2pStandIn answers from this
        // list.
        P2pStandIn.peers = new WifiP2pDeviceList(new ArrayList<>(Arrays.asList(owner)));
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        // The app picks the owner and asks to connect; P2pStandIn records the address it asked
        // for.
        waitFor(() -> owner.deviceAddress.equals(P2pStandIn.connectedTo));
        // The system's connection answer is a formed group whose owner is at loopback, announced
        // as a connected network so the app asks for connection info.
        P2pStandIn.connection = new WifiP2pInfo();
        P2pStandIn.connection.groupFormed = true;
        P2pStandIn.connection.groupOwnerAddress = InetAddress.getLoopbackAddress();
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
        // The gate is looked up by the sid the device reports over this link.
        KeyDevice gate = service.getManager().getDevice(1002);
        waitFor(() -> gate.getInterfaceStatus(KeyDevice.InterfaceType.WIFI_DIRECT) == CommunicationInterface.ConnectionStatus.AVALIABE);
        tapRow(activity, gate);
        // Item 2 of the gate's dialog; the device must record AC=PA for it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        waitFor(activity::isFinishing);
        assertEquals("PA", device.getCommands().get(0).get("AC"));
    }

    @Test
    @Config(shadows = P2pStandIn.class)
    public void wifiDirectRefusedByTheSystemAsksAPeerOnceAndLetsGoOfItsReceiverWhenTheListCloses() throws Exception {
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_NETWORK_STATE");
        P2pStandIn.refuses = true;
        openFromHome();
        WifiP2pDevice owner = new WifiP2pDevice();
        owner.deviceAddress = "02:00:00:00:10:02";
        owner.groupCapability = 1; // a group owner, asked again 7 s after
        P2pStandIn.peers = new WifiP2pDeviceList(new ArrayList<>(Arrays.asList(owner)));
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        // With refuses set, the connect fails, and the app must have asked exactly once.
        waitFor(() -> P2pStandIn.connects == 1);
        // idle() runs only what is already due and the sleep gives background work a second, so
        // connects still reading 1 shows that the second peers broadcast asked nobody.
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1000);
        assertEquals(1, P2pStandIn.connects);

        // Pausing and stopping the list issues the service starts that make the service drop its
        // receiver; the loop delivers them.
        screens.get(screens.size() - 1).pause().stop();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(started, 0, 0);
        }
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(r -> r.broadcastReceiver instanceof WifiDirectBroadcastReceiver));
    }

    /**
     * The system's Wi-Fi P2P service as far as the app asks it: the peers and the connection handed
     * in; with refuses set, it refuses discovery and connection requests.
     */
    @Implements(WifiP2pManager.class)
    public static class P2pStandIn extends ShadowWifiP2pManager {
        /**
         * Static because Robolectric creates shadow instances itself; tests set and read them
         * through the class.
         */
        static WifiP2pDeviceList peers;
        static WifiP2pInfo connection;
        /**
         * Address of the last connect request.
         */
        static String connectedTo;
        static boolean refuses;
        /**
         * Counts every connect request, whether refused or not.
         */
        static int connects;

        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            if (refuses) {
                // BUSY is the failure reason given for both kinds of refused call.
                listener.onFailure(WifiP2pManager.BUSY);
            } else {
                listener.onSuccess();
            }
        }

        @Implementation
        protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
            // Hands back whatever list the test last set.
            listener.onPeersAvailable(peers);
        }

        @Implementation
        protected void connect(WifiP2pManager.Channel channel, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
            connectedTo = config.deviceAddress;
            connects++;
            if (refuses) {
                listener.onFailure(WifiP2pManager.BUSY);
            } else {
                listener.onSuccess();
            }
        }

        @Implementation
        protected void requestConnectionInfo(WifiP2pManager.Channel channel, WifiP2pManager.ConnectionInfoListener listener) {
            // Hands back whatever connection info the test last set.
            listener.onConnectionInfoAvailable(connection);
        }
    }

    /** Home → ekey_img → the device list, the home stopping once the list is in front; the service gets the screens' starts. */
    private Activity openFromHome() throws Exception {
        // Bluetooth LE is enabled with its permissions granted so the screens can start scanning.
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_ADMIN", "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        screens.add(home);
        // The home's sync has run once it sends the service its level.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        home.get().findViewById(R.id.ekey_img).performClick();
        // The home pauses before the list is built and stops after it, in the order the system
        // uses when a new activity comes to the front.
        home.pause();
        // The list is built from the intent the home started, so it sees whatever extras the home
        // sent.
        ActivityController<EKeyActivity> list = Robolectric.buildActivity(EKeyActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup();
        screens.add(list);
        home.stop();
        // Delivers every service start the two screens made to the bound instance.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(started, 0, 0);
        }
        return list.get();
    }

    /**
     * The radio: a device advertising sid, whose GATT server (connected as soon as the app opens
     * it) answers reads with its data and hands a written command on to the device stand-in.
     */
    private void advertise(String address, int sid, String name, String actions) {
        BluetoothDevice radio = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // The interceptor runs when the app opens a GATT connection to this address, and builds
        // the services and callback at that point.
        shadowOf(radio).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService root = new BluetoothGattService(BleProtocol.ROOT_UUID, 0);
            BluetoothGattService lock = new BluetoothGattService(BleProtocol.LOCK_UUID, 0);
            characteristic(root, BleProtocol.CONDOMINIO_ID_UUID, "c0ndo001-0000-4000-8000-000000000001".getBytes(UTF_8));
            // The sid is stored as 4 bytes, little-endian.
            characteristic(root, BleProtocol.SESSION_SID_UUID, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(sid).array());
            characteristic(root, BleProtocol.EQUIPMENT_ID_UUID, ("equip-" + sid).getBytes(UTF_8));
            characteristic(root, BleProtocol.CONDOMINIO_NAME_UUID, "Condomínio Residencial Jardim das Flores".getBytes(UTF_8));
            characteristic(root, BleProtocol.DEVICE_NAME_UUID, name.getBytes(UTF_8));
            characteristic(lock, BleProtocol.ACTION_LIST_UUID, actions.getBytes(UTF_8));
            characteristic(lock, BleProtocol.ACTION_UUID, new byte[0]);
            BluetoothGattCharacteristic answer = characteristic(lock, BleProtocol.ACTION_RESPONSE_UUID, new byte[0]);
            shadowOf(gatt).addDiscoverableService(root);
            shadowOf(gatt).addDiscoverableService(lock);
            // The app's own callback is kept so every event is passed on to it.
            BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
            ByteArrayOutputStream command = new ByteArrayOutputStream();
            shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                    app.onConnectionStateChange(g, status, state);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    app.onServicesDiscovered(g, status);
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    // The stock shadow answers inside readCharacteristic; the system answers after it returns.
                    new Thread(() -> {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ignored) {
                        }
                        app.onCharacteristicRead(g, c, status);
                    }).start();
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    // Each written packet has two header bytes and the rest is appended to the
                    // command; a packet whose first two bytes are equal is treated as the last
                    // one. The whole command is then relayed, and the device's answer is set on
                    // the response characteristic before the app hears that the write finished.
                    byte[] packet = c.getValue();
                    command.write(packet, 2, packet.length - 2);
                    if (packet[0] == packet[1]) {
                        answer.setValue(relay(command.toByteArray()).getBytes(UTF_8));
                    }
                    app.onCharacteristicWrite(g, c, status);
                }
            });
            // Reports the connection at once, which is what the interceptor is there to do.
            shadowOf(gatt).notifyConnection(address);
        });
        // The scan record holds a 17-byte AD structure of type 0x07 (complete 128-bit service
        // UUIDs, 1 type byte plus 16) carrying the root UUID, then a 21-byte structure of type
        // 0x21 (128-bit service data, 1 plus 16 plus 4) carrying SESSION_SID_UUID followed by the
        // sid. That makes 18 + 22 = 40 bytes. Each UUID is written low half first and
        // little-endian, which gives the byte-reversed order BLE uses.
        ByteBuffer advert = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
        advert.put((byte) 17).put((byte) 0x07).putLong(BleProtocol.ROOT_UUID.getLeastSignificantBits()).putLong(BleProtocol.ROOT_UUID.getMostSignificantBits());
        advert.put((byte) 21).put((byte) 0x21).putLong(BleProtocol.SESSION_SID_UUID.getLeastSignificantBits())
                .putLong(BleProtocol.SESSION_SID_UUID.getMostSignificantBits()).putInt(sid);
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            // Delivered to every registered scan callback as callback type 1 with an rssi of -60.
            callback.onScanResult(1, new ScanResult(radio, ScanRecord.parseFromBytes(advert.array()), -60, 0));
        }
    }

    private BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, byte[] value) {
        // Write is always allowed; read is allowed unless the uuid is in refusedReads.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, (refusedReads.contains(uuid) ? 0 : BluetoothGattCharacteristic.PROPERTY_READ)
                | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        c.setValue(value);
        service.addCharacteristic(c);
        return c;
    }

    /** One 'A' frame to the device stand-in; its answer. */
    private String relay(byte[] body) {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), device.getPort())) {
            // The 8-byte header is 'A','I','A', then the body length as high and low byte, then
            // 1,0,0; for example, a 300-byte body gives 1 and 44.
            socket.getOutputStream().write(new byte[]{'A', 'I', 'A', (byte) (body.length / 256), (byte) (body.length % 256), 1, 0, 0});
            socket.getOutputStream().write(body);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] header = new byte[8];
            in.readFully(header);
            // The reply length comes from header bytes 3 and 4, masked to unsigned; for example,
            // 0x01 and 0x2C give 300.
            byte[] reply = new byte[(header[3] & 0xFF) * 256 + (header[4] & 0xFF)];
            in.readFully(reply);
            return new String(reply, UTF_8);
        } catch (Exception e) {
            // Any socket or read failure fails the test.
            throw new AssertionError(e);
        }
    }

    private Activity openGate() throws Exception {
        Activity activity = open();
        chooseOpen(activity);
        return activity;
    }

    private Activity open() {
        screens.add(Robolectric.buildActivity(EKeyActivity.class).setup());
        return screens.get(screens.size() - 1).get();
    }

    private void chooseOpen(Activity activity) throws Exception {
        // Waits for gate 1001's row to appear, taps it and picks the first item of the dialog it
        // opens.
        waitFor(() -> position(activity) >= 0);
        ListView rows = rows(activity);
        rows.getAdapter().getView(position(activity), null, rows).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    /** Waits for the device's row and taps it. */
    private static void tapRow(Activity activity, KeyDevice device) throws Exception {
        ListView rows = rows(activity);
        // The adapter is null until the list has been filled, and getPosition gives -1 until the
        // device is in it.
        waitFor(() -> rows.getAdapter() != null && ((ArrayAdapter) rows.getAdapter()).getPosition(device) >= 0);
        rows.getAdapter().getView(((ArrayAdapter) rows.getAdapter()).getPosition(device), null, rows).performClick();
    }

    /** The row of the gate with sid 1001, or -1. */
    private int position(Activity activity) {
        ArrayAdapter adapter = (ArrayAdapter) rows(activity).getAdapter();
        return adapter == null ? -1 : adapter.getPosition(service.getManager().getDevice(1001));
    }

    private static ListView rows(Activity activity) {
        return activity.findViewById(R.id.ekey_device_list);
    }

    private static String latestDialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a null title into the text "null" rather than failing.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    private String passStatus(String password) {
        // The pass status is in the situacao column of table senha; the result is null when no row
        // holds that pass.
        Cursor c = AppDatabaseHelper.getInstance(app).getReadableDatabase().rawQuery("SELECT situacao FROM senha WHERE senha = ?", new String[]{password});
        String status = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return status;
    }
}
