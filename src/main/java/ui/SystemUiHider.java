/*
 * Works out, once in the constructor, the flag set passed to setSystemUiVisibility for showing and
 * the one for hiding. It also builds a test mask that decides from system callbacks whether the
 * bars count as shown. hide, show and toggle change the bars and the visible flag together.
 * System-made changes reach the flag only after setup. The listener hears only actual changes.
 */
package ui;

import android.app.Activity;
import android.view.View;

/**
 * Shows and hides the system bars over a full-screen content view. The flags say which bars are
 * hidden: FLAG_FULLSCREEN hides the status bar, FLAG_HIDE_NAVIGATION (6) hides the navigation bar
 * too.
 */
public class SystemUiHider {
    public static final int FLAG_FULLSCREEN = 0x2;
    /**
     * Includes FLAG_FULLSCREEN's bit, 0x2 | 0x4 = 6, so passing it enables both constructor
     * branches.
     */
    public static final int FLAG_HIDE_NAVIGATION = FLAG_FULLSCREEN | 0x4;

    public interface OnVisibilityChangeListener {
        void onVisibilityChange(boolean visible);
    }

    private final Activity activity;
    private final View anchorView;
    private final int showFlags;
    private final int hideFlags;
    private final int testFlags;
    private boolean visible = true;
    private OnVisibilityChangeListener listener;

    public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
        return new SystemUiHider(activity, anchorView, flags);
    }

    protected SystemUiHider(Activity activity, View anchorView, int flags) {
        this.activity = activity;
        this.anchorView = anchorView;
        int show = View.SYSTEM_UI_FLAG_VISIBLE;
        int hide = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        // Low profile is set on every hide, so with fullscreen alone its bit by itself marks the
        // bars as hidden.
        int test = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        if ((flags & FLAG_FULLSCREEN) != 0) {
            show |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            hide |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        // Needs both bits: flags 4 alone fails this test and the fullscreen one, so hiding then
        // only sets low profile.
        if ((flags & FLAG_HIDE_NAVIGATION) == FLAG_HIDE_NAVIGATION) {
            show |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            hide |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            // From here on, either bit being set in a system callback counts as hidden.
            test |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        this.showFlags = show;
        this.hideFlags = hide;
        this.testFlags = test;
    }

    /** Follows bar changes made by the system, such as a swipe that brings the bars back. */
    public void setup() {
        anchorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int vis) {
                // Visible only when none of the test bits appear in the flags the system reports.
                changeVisibility((vis & testFlags) == 0);
            }
        });
    }

    public boolean isVisible() {
        return visible;
    }

    public void hide() {
        anchorView.setSystemUiVisibility(hideFlags);
        changeVisibility(false);
    }

    public void show() {
        anchorView.setSystemUiVisibility(showFlags);
        changeVisibility(true);
    }

    public void toggle() {
        if (visible) {
            hide();
        } else {
            show();
        }
    }

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        this.listener = listener;
    }

    private void changeVisibility(boolean visible) {
        // Nothing changed means no update and no repeated call to the listener. Once the activity
        // is finishing, neither the field nor the listener is updated.
        if (this.visible == visible || activity.isFinishing()) {
            return;
        }
        this.visible = visible;
        if (listener != null) {
            listener.onVisibilityChange(visible);
        }
    }
}
