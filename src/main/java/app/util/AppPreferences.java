/*
 * Holds one process-wide instance, created by init and read back by getInstance, that mirrors the
 * stored page index in a field; setCurrentFragment changes only the field, and the value is stored
 * under "current_fragment" only when commit is called.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Navigation state kept between launches: the page last selected on the tabbed screen. Changes
 * are written by commit().
 */
public final class AppPreferences {
    /**
     * Stays null until init has run, so getInstance returns null before that.
     */
    private static AppPreferences instance;
    private final SharedPreferences preferences;
    private int currentFragment;

    private AppPreferences(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("APP_NAVIGATION", Context.MODE_PRIVATE);
        currentFragment = preferences.getInt("current_fragment", 0);
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context);
        }
    }

    public static AppPreferences getInstance() {
        return instance;
    }

    public int getCurrentFragment() {
        return currentFragment;
    }

    public void setCurrentFragment(int currentFragment) {
        this.currentFragment = currentFragment;
    }

    public void commit() {
        // apply hands the write to the background and returns at once.
        preferences.edit().putInt("current_fragment", currentFragment).apply();
    }
}
