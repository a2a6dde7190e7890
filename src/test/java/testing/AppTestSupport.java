package testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.database.tables.AppDatabaseHelper;
import app.database.tables.CacheMaps;
import app.database.tables.EquipmentDeviceTable;
import app.database.tables.EquipmentTable;
import app.database.tables.SqliteDataStore;
import app.model.Condomino;
import app.model.DataSourceHolder;
import ekey.api.ActivationListener;
import ekey.api.RemoteServices;
import stubs.server.StubServer;

/** What the screen tests share: an empty store per test, an activated account and waiting on background work. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    /**
     * The stores are kept in static fields: clearing them, and the static entity caches, starts the
     * test on an empty database.
     */
    public static void resetStores() throws Exception {
        for (Field field : new Field[]{DataSourceHolder.class.getDeclaredField("instance"),
                SqliteDataStore.class.getDeclaredField("_db"), AppDatabaseHelper.class.getDeclaredField("instance")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        for (Field field : new Field[]{EquipmentTable.class.getDeclaredField("cache"), EquipmentDeviceTable.class.getDeclaredField("cache")}) {
            field.setAccessible(true);
            ((Map) field.get(null)).clear();
        }
        for (Map cache : new Map[]{CacheMaps.sessionCache, CacheMaps.userCache, CacheMaps.itemCache, CacheMaps.queryCache}) {
            cache.clear();
        }
    }

    /** Starts the server replacement and points the app's own setting (SERVIDOR, url) at it. */
    public static StubServer startServer(Context context) throws Exception {
        StubServer server = StubServer.start(0);
        context.getSharedPreferences("SERVIDOR", 0).edit().putString("url", server.getUrl()).commit();
        return server;
    }

    /** Activates condominium 1234's protocol through the app's own call, stores the account and returns it as stored. */
    public static Condomino activate(Context context, String protocol, String pin) throws Exception {
        final Condomino[] account = new Condomino[1];
        new RemoteServices(context).activateAuthorizer("1234", protocol, pin, false, new ActivationListener() {
            public void onStart() {}
            public void onFinish() {}
            public void onError(String message) {}
            public void onResult(Condomino condomino) { account[0] = condomino; }
        });
        waitFor(() -> account[0] != null);
        DataSourceHolder.getInstance(context).save(account[0]);
        return DataSourceHolder.getInstance(context).findAccessByUuid(account[0].getUuid());
    }

    /** Polls until done, running the main looper between tries; fails after 60 s (the TCP channel alone may wait 15 s). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("tempo esgotado", System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
