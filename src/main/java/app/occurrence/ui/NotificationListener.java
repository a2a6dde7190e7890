/*
 * Callbacks NotificationAdapter uses to report an answer choice and an opened message.
 */
package app.occurrence.ui;

import app.model.Message;

public interface NotificationListener {
    void onOptionSelected(Message notification, String option);
    void markAsRead(Message notification);
}
