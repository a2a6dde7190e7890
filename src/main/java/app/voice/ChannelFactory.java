/*
 * Wraps the NotificationChannel constructor, passing id, name and importance through unchanged;
 * that class exists from API 26 on.
 */
package app.voice;

import android.app.NotificationChannel;

/**
 * Builds notification channels (API 26 and later).
 */
final class ChannelFactory {
    private ChannelFactory() {
    }

    static NotificationChannel createChannel(String id, String name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
