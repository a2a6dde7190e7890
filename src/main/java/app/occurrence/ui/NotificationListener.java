package app.occurrence.ui;

import app.model.Notification2;

/**
 * Callbacks from the adapter to its host for chosen answers and opened notifications.
 */
public interface NotificationListener {
    void onOptionSelected(Notification2 notification, String option);
    void markAsRead(Notification2 notification);
}
