/*
 * Walks the app from its launcher screen under Robolectric with native graphics, following each
 * activity that the app starts and recording what each one shows. The start test picks a server,
 * either a StubServer on a free port or the URL in server.url, and saves it in the app's
 * preferences before the first activity is built. It then repeatedly waits for the current
 * activity's next started intent, builds that activity, and hands it to show, which prints the
 * visible texts and writes a PNG.
 */
package launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import br.com.briverio.activities.SplashActivity;
import stubs.server.StubServer;

/**
 * The app's start in its host here: does what the launcher does and no more. It starts the server
 * replacement (or uses the one at -Dserver.url), points the app at it through its own setting
 * (SharedPreferences "SERVIDOR"/"url"), launches SplashActivity as the launcher intent does and follows
 * each Activity that the app starts by itself, printing its class, title and visible texts and saving a
 * PNG under target/screens/. It types and clicks nothing.
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String url = System.getProperty("server.url");
        // An absent or empty server.url starts a local StubServer; otherwise none is started and
        // only the given URL is stored.
        StubServer server = url == null || url.isEmpty() ? StubServer.start(0) : null;
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the setting is in place before SplashActivity reads it.
        app.getSharedPreferences("SERVIDOR", 0).edit()
                .putString("url", server != null ? server.getUrl() : url).commit();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashActivity.class);
        Activity current = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        show(current, 1);
        // At most nine screens: the launcher screen as 1, then 2 through 9.
        for (int screen = 2; screen < 10; screen++) {
            Intent next = null;
            // Up to 50 rounds of 100 ms real sleep plus 100 ms of looper time, about 5 s, are
            // allowed for the next start to appear.
            for (int i = 0; i < 50 && next == null; i++) {
                Thread.sleep(100);
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                next = Shadows.shadowOf(current).getNextStartedActivity();
            }
            // No start, or an intent without an explicit component, ends the walk.
            if (next == null || next.getComponent() == null) {
                break;
            }
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            current = Robolectric.buildActivity(type, next).setup().get();
            // Gives the new screen about 2 s of real time and looper time to settle before it is
            // captured.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(100);
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            show(current, screen);
        }
        // Only a server this test started is stopped.
        if (server != null) {
            server.stop();
        }
    }

    private static void show(Activity activity, int index) throws Exception {
        System.out.println("== screen " + index + ": " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // Before layout the decor view can measure 0×0; 480×800 is used in that case.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, index + "-" + activity.getClass().getSimpleName() + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view) {
        // Invisible or gone subtrees are skipped entirely, children included.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
