package app.occurrence.ui;

import app.model.Notification;

/**
 * Callbacks from the adapter to its host for chosen answers and opened notifications.
 */
public interface NotificationListener {
    void onOptionSelected(Notification notification, String option);
    void markAsRead(Notification notification);
}
