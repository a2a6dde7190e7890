/*
 * A front light setting read from shared preferences, defaulting to AUTO when the key is absent.
 */
package frontlight;

import android.content.SharedPreferences;

public enum FrontLightMode {
    ON, AUTO, OFF;

    private static FrontLightMode fromName(String name) {
        // A null name maps to OFF, and an unknown name makes valueOf throw
        // IllegalArgumentException.
        return name == null ? OFF : valueOf(name);
    }

    public static FrontLightMode load(SharedPreferences preferences) {
        return fromName(preferences.getString("preferences_front_light_mode", FrontLightMode.AUTO.toString()));
    }
}
