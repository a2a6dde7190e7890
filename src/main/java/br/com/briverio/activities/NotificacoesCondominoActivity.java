/*
 * Connects the shared notification screen to this app: reads are stamped and saved locally and
 * reported to the server, replies and refreshes go through RemoteServices, and data comes from the
 * shared data source.
 */
package br.com.briverio.activities;

import java.util.Date;

import app.model.CoreDataSource;
import app.model.DataSourceHolder;
import app.model.Message;
import app.occurrence.ui.NotificationActivity;
import ekey.api.RemoteServices;

public class NotificacoesCondominoActivity extends NotificationActivity {

    @Override
    public void markAsRead(Message notification) {
        // A null start date marks an unread message. The first call stamps it with the current
        // time, saves it and reports it asynchronously, and later calls do nothing.
        if (notification.getStartDate() == null) {
            notification.setStartDate(new Date());
            getRepository().save(notification);
            RemoteServices remote = new RemoteServices(this);
            remote.markMessageReadAsync(notification);
        }
    }



    @Override
    protected Boolean sendResponse(Message notification, String text) {
        RemoteServices remote = new RemoteServices(this);
        // Returns the reply call's result unchanged to the base screen.
        return remote.replyMessage(notification, text);
    }

    @Override
    protected CoreDataSource getRepository() {
        return DataSourceHolder.getInstance(this);
    }

    @Override
    protected void syncFromServer() {
        RemoteServices remote = new RemoteServices(this);
        remote.fetchNotifications();
    }
}
