package testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.database.tables.AppDatabaseHelper;
import app.database.tables.CacheMaps;
import app.database.tables.EquipmentDeviceTable;
import app.database.tables.EquipmentTable;
import app.database.tables.SqliteDataStore;
import app.model.DataSourceHolder;

/** What the screen tests share: an empty store per test and waiting on background work. */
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
