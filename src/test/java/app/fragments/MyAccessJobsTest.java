/*
 * Drives the home screen of an activated account through Robolectric against a StubServer. Each
 * test starts from activeHome, which waits for the first sync, checks the inactive state, saves
 * the account as unlimited and resumes the home so the access tab redraws. The tests then follow
 * taps into the screens the home starts: the full-screen QR, the scanner, a web page, the camera
 * viewer and the SMS invite dialogs. Robolectric only records each start, so every started
 * activity is built by hand from its intent. QR images are read back with ZXing, and the
 * time-bound code inside them is checked against the account before texts are compared.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.AppTestSupport.activate;
import static testing.AppTestSupport.resetStores;
import static testing.AppTestSupport.startServer;
import static testing.AppTestSupport.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.MediaPlayer;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Map;

import app.model.AccessDataSource;
import app.model.Condomino;
import app.model.DataSourceHolder;
import br.com.briverio.activities.CameraViewerCondominoActivity;
import br.com.briverio.activities.ExibirMinhaLiberacaActivity;
import br.com.briverio.activities.WebActivity;
import br.com.briverio.condomino.R;
import br.com.briverio.condomino.ui.HomeActivity;
import br.com.briverio.scanner.ScannerActivity;
import capture.BaseScannerActivity;
import stubs.server.StubServer;

/**
 * The home's "Acesso" tab against the server replacement: my access (password and QR), the
 * check-in scan, the cameras, and an invite sent by SMS from the "Convites" tab.
 */
@RunWith(RobolectricTestRunner.class)
public class MyAccessJobsTest {
    /**
     * Rebuilt by start before every test. The store is the shared data source that the screens
     * read and the tests edit directly.
     */
    private Application app;
    private StubServer server;
    private AccessDataSource store;
    private HomeActivity home;

    /**
     * Stores are reset before the server starts and the home is built last, so each test begins
     * with a fresh account and an already synced home.
     */
    @Before
    public void start() throws Exception {
        resetStores();
        app = RuntimeEnvironment.getApplication();
        server = startServer(app);
        store = DataSourceHolder.getInstance(app);
        home = activeHome();
    }

    /**
     * Stops the server that start began for this test.
     */
    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void showsThePasswordAndTheQrOnceActiveAndTheQrFullScreen() throws Exception {
        // The resume's sync has stored the stand-in's ativo=false again; the screen keeps what it showed.
        Condomino account = store.findFirstAccess();
        // The flag is set on the fetched copy without saving it, so the expected password is
        // computed under the same unlimited setting that activeHome saved before the resume.
        account.setUnlimited(true);
        // The expected password is built with length 8 and must match the daily password text
        // exactly.
        assertEquals(account.getGeneratedCodeWithLength(true, 8), text(home, R.id.daily_password_txt));
        ImageView qr = home.findViewById(R.id.qrcode_img);
        assertEquals(View.VISIBLE, qr.getVisibility());
        assertTrue(home.findViewById(R.id.qrcode_reader_btn).isEnabled());
        // Compares the decoded payload rather than the pixels, so the two QRs can be drawn at
        // different sizes.
        String text = decode(qr);
        assertTrue(text.startsWith("a=B202&c=1234&pt=Q&p="));
        // The part after p= depends on the time it names, so it is verified and stripped here; the
        // remainder is compared with the full-screen QR below.
        String shown = withoutCode(account, text);

        // The tap only records the intent; the full-screen activity is then built from it by hand.
        qr.performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(account.getUuid(), open.getStringExtra("autorizador_uuid"));
        Activity full = Robolectric.buildActivity(ExibirMinhaLiberacaActivity.class, open).setup().get();
        // The two QRs may be drawn in different seconds, so only their texts without the code have
        // to match.
        assertEquals(shown, withoutCode(account, decode(full.findViewById(R.id.imageQrCode))));
        full.findViewById(R.id.close_btn).performClick();
        assertTrue(full.isFinishing());
    }

    @Test
    public void aScannedCheckInCodeOpensTheCheckInPageWithTheAccountsHeaders() throws Exception {
        // The scanner intent carries the accepted host in its format extra, and both scans below
        // reuse that intent.
        home.findViewById(R.id.qrcode_reader_btn).performClick();
        Intent scan = shadowOf(home).getNextStartedActivity();
        assertEquals("portal.example", scan.getStringExtra("format"));
        // A URL on another host makes handleDecode return false, shows a toast and leaves the
        // scanner open.
        Activity refused = scanner(scan, "https://other.example/checkin/ag-77", false);
        assertEquals("Código não reconhecido para esta leitura.", ShadowToast.getTextOfLatestToast());
        assertFalse(refused.isFinishing());

        // The same path on the accepted host is taken, and the scanner's result code and intent
        // are handed back to the home as the scanner set them.
        Activity scanner = scanner(scan, "https://portal.example/checkin/ag-77", true);
        shadowOf(home).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        Activity web = Robolectric.buildActivity(WebActivity.class, page).setup().get();
        WebView view = web.findViewById(R.id.web_view);
        // Only the last path segment, ag-77, is carried over: it is appended to the server's base
        // URL plus /publico/agenda/checkin/, not to the scanned host.
        assertEquals(server.getUrl() + "/publico/agenda/checkin/ag-77", shadowOf(view).getLastLoadedUrl());
        Map<String, String> headers = shadowOf(view).getLastAdditionalHttpHeaders();
        Condomino account = store.findFirstAccess();
        // The page sends the account's uuid and generated key as the uid and upass headers.
        assertEquals(account.getUuid(), headers.get("uid"));
        assertEquals(account.getGeneratedKey(), headers.get("upass"));
    }

    @Test
    public void choosesACameraFromTheServersListAndThePlayerReportsToTheScreen() throws Exception {
        home.findViewById(R.id.cameras_viewer_btn).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(CameraViewerCondominoActivity.class.getName(), open.getComponent().getClassName());
        Activity viewer = Robolectric.buildActivity(CameraViewerCondominoActivity.class, open).setup().get();
        RecyclerView list = viewer.findViewById(R.id.cameraList);
        // The camera list fills asynchronously, so the main looper is advanced 20 ms at a time
        // until exactly two rows are bound.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return list.getChildCount() == 2;
        });
        ImageView icon = list.getChildAt(1).findViewById(R.id.icon);
        // Row 1's icon is polled until a bitmap has been drawn into it, and only then is it
        // tapped.
        waitFor(() -> icon.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) icon.getDrawable()).getBitmap() != null);

        // Clearing the logs first leaves only the events caused by the tap.
        ShadowLog.clear();
        icon.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Garagem", text(viewer, R.id.title));
        StringBuilder events = new StringBuilder();
        ShadowLog.getLogsForTag("CameraViewerAct").forEach(log -> events.append(log.msg).append('|'));
        // The log must start with the audio message and end with Opening then Playing, each entry
        // followed by a bar; any entries in between are not checked.
        assertTrue(events.toString(), events.toString().startsWith("Audio ativo.|") && events.toString().endsWith("|Evento do player: "
                + MediaPlayer.Event.Opening + "|Evento do player: " + MediaPlayer.Event.Playing + "|"));
    }

    @Test
    public void anInviteSentBySmsFromTheInvitesTabShowsItsStatus() throws Exception {
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // Idling runs the work posted by the tab switch before the invite button is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // A long press, not a tap, opens the dialog whose neutral button is pressed next.
        home.findViewById(R.id.invite_new_btn).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ListView invites = home.findViewById(R.id.passwords_hst);
        waitFor(() -> invites.getAdapter() != null && invites.getAdapter().getCount() == 1);
        // A fresh row view is taken from the adapter and tapped, which opens the invite's details
        // dialog.
        invites.getAdapter().getView(0, null, invites).performClick();
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        details.findViewById(R.id.share_btn).performClick();
        details.findViewById(R.id.share_sms_btn).performClick();
        // Share, then SMS, then the positive button of the latest dialog send the message.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // ShadowSmsManager records the last text message instead of sending it.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("11977776666", sms.getDestinationAddress());
        // Firing the sent PendingIntent with RESULT_OK reports a successful send to the app, which
        // must answer with the SMS enviado toast.
        sms.getSentIntent().send(app, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SMS enviado", ShadowToast.getTextOfLatestToast());
    }

    /** The home after its sync, with the account turned active by the test and the home paused and resumed. */
    private HomeActivity activeHome() throws Exception {
        // The name is changed and saved so that the sync's own name arriving later marks the sync
        // as finished.
        Condomino account = activate(app, "5002", "8765");
        account.setNome("Nome antigo");
        store.save(account);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor(() -> "Bruno Carvalho".equals(store.findFirstAccess().getNome()));
        HomeActivity screen = controller.get();
        // Right after the sync the account shows as inactive: the password field holds the
        // inactive text and the QR is hidden.
        assertEquals(app.getString(R.string.autorizador_inativo), text(screen, R.id.daily_password_txt));
        assertEquals(View.GONE, screen.findViewById(R.id.qrcode_img).getVisibility());

        // Reloaded after the sync so the flag is saved on top of the synced record, not the copy
        // from before it.
        account = store.findFirstAccess();
        account.setUnlimited(true);
        store.save(account);
        // The pause and resume cycle is how the home picks up the saved flag; idling runs the work
        // the resume posts.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * Creates the scanner from the home's intent without starting it and calls its private
     * handleDecode by reflection with a QR result, asserting the boolean it returns.
     */
    private Activity scanner(Intent scan, String code, boolean accepted) throws Exception {
        Activity scanner = Robolectric.buildActivity(ScannerActivity.class, scan).create().get();
        Method decode = BaseScannerActivity.class.getDeclaredMethod("handleDecode", Result.class);
        decode.setAccessible(true);
        assertEquals(accepted, decode.invoke(scanner, new Result(code, null, null, BarcodeFormat.QR_CODE)));
        return scanner;
    }

    /** The QR's text without its code, once the code is checked as the one for the second that it names. */
    private static String withoutCode(Condomino account, String text) throws Exception {
        // The code sits between &p= and &d=. Its first 14 characters are read as a yyyyMMddHHmmss
        // time, and buildCodeForDate for that time must give back the whole code.
        String code = text.substring(text.indexOf("&p=") + 3, text.indexOf("&d="));
        assertEquals(account.buildCodeForDate(new SimpleDateFormat("yyyyMMddHHmmss").parse(code.substring(0, 14))), code);
        // Removing &p= together with the code leaves a text that is equal for QRs drawn at
        // different times.
        return text.replace("&p=" + code, "");
    }

    private static String decode(ImageView image) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Pixels are copied as ARGB ints, the form RGBLuminanceSource takes; HybridBinarizer turns
        // them into the grid QRCodeReader decodes, and an unreadable image throws, failing the
        // test.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    private static String text(Activity activity, int id) {
        // Casts to TextView, so an id naming another view type fails with ClassCastException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
