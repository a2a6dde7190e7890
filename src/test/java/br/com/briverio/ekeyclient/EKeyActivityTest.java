package br.com.briverio.ekeyclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.AppTestSupport.resetStores;
import static testing.AppTestSupport.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import app.database.tables.AppDatabaseHelper;
import app.model.Condomino;
import app.model.DataSourceHolder;
import br.com.briverio.condomino.R;
import ekey.api.ActivationListener;
import ekey.api.RemoteServices;
import ekey.device.KeyDevice;
import stubs.device.DeviceStandIn;
import stubs.server.StubServer;

/**
 * Opening a gate from the device list, over the intranet TCP channel and over the internet
 * channel (server stand-in handing the command to the device stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class EKeyActivityTest {
    private Application app;
    private DeviceStandIn device;
    private StubServer server;
    private EKeyClientService service;
    private final List<ActivityController<EKeyActivity>> screens = new ArrayList<>();
    private Condomino account;

    @Before
    public void startStandIns() throws Exception {
        resetStores();
        app = RuntimeEnvironment.getApplication();
        device = DeviceStandIn.start(0);
        server = StubServer.start(0);
        server.setDevice("127.0.0.1", device.getPort());
        app.getSharedPreferences("SERVIDOR", 0).edit().putString("url", server.getUrl()).commit();
        final Condomino[] account = new Condomino[1];
        new RemoteServices(app).activateAuthorizer("1234", "5001", "4321", false, new ActivationListener() {
            public void onStart() {}
            public void onFinish() {}
            public void onError(String message) {}
            public void onResult(Condomino condomino) { account[0] = condomino; }
        });
        waitFor(() -> account[0] != null);
        account[0].setActive(true);
        DataSourceHolder.getInstance(app).save(account[0]);
        this.account = account[0];
        service = Robolectric.buildService(EKeyClientService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EKeyClientService.class), service.onBind(null));
    }

    @After
    public void stopStandIns() {
        // Closed screens keep no window, so late device updates lay out nothing in a later test.
        for (ActivityController<EKeyActivity> screen : screens) {
            screen.pause().stop().destroy();
        }
        device.stop();
        server.stop();
    }

    @Test
    public void opensOverTheIntranetAndShowsTheFailureWithTheDeviceStopped() throws Exception {
        Activity activity = openGate();
        ListView rows = rows(activity);
        TextView code = rows.getAdapter().getView(position(activity), null, rows).findViewById(R.id.senha_txt);
        assertEquals(account.getGeneratedCode(true), code.getText().toString());
        waitFor(activity::isFinishing);
        assertEquals("Comando enviado: Acesso liberado.", ShadowToast.getTextOfLatestToast());
        assertEquals("AB", device.getCommands().get(0).get("AC"));
        assertTrue(server.getRecords("comandos").isEmpty());
        assertEquals("Utilizada", passStatus(device.getCommands().get(0).get("SE")));

        device.stop();
        openGate();
        waitFor(() -> "Erro desconhecido".equals(latestDialogTitle()));
    }

    @Test
    public void opensOverTheInternetFromAScannedDeviceCode() throws Exception {
        // The gates stored by the preload get an intranet address that leads nowhere, so only the
        // internet channel answers.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        server.setDevice("127.0.0.1", closed.getLocalPort());
        Activity activity = open();
        activity.findViewById(R.id.ekey_qrcode_btn).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("scan_result", "sid=1001&cuuid=equip001-0000-4000-8000-000000000001"));
        KeyDevice gate = service.getManager().getDevice(1001);
        waitFor(() -> gate.findInterface(KeyDevice.InterfaceType.INTERNET) != null && gate.findInterface(KeyDevice.InterfaceType.INTRANET) != null);
        server.setDevice("127.0.0.1", device.getPort());
        chooseOpen(activity);
        waitFor(activity::isFinishing);
        assertEquals("AB", server.getRecords("comandos").get(0).get("action"));
        assertEquals("Utilizada", passStatus(device.getCommands().get(0).get("SE")));

        device.stop();
        openGate();
        waitFor(() -> "O dispositivo recusou o comando".equals(latestDialogTitle()));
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
        waitFor(() -> position(activity) >= 0);
        ListView rows = rows(activity);
        rows.getAdapter().getView(position(activity), null, rows).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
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
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    private String passStatus(String password) {
        Cursor c = AppDatabaseHelper.getInstance(app).getReadableDatabase().rawQuery("SELECT situacao FROM senha WHERE senha = ?", new String[]{password});
        String status = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return status;
    }
}
