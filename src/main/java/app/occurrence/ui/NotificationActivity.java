/*
 * Shows a sorted list of messages from a repository that a subclass supplies. It first loads the
 * stored messages in the background and then runs the subclass's server sync. onCreate registers
 * the activity as a repository listener and starts loadNotifications; when that load ends it fills
 * the list, opens the message named in the Intent and starts syncNotifications, and tapping the
 * status line syncs again. While a sync runs, the shared syncing flag makes onItemChanged only
 * collect messages, and one refreshList at the end sorts and redraws them. An answer chosen in
 * NotificationAdapter's dialog comes back through onOptionSelected, which sends it in the
 * background and saves it only when sending succeeds.
 */
package app.occurrence.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.model.BaseEntity;
import app.model.CoreDataSource;
import app.model.DataSourceListener;
import app.model.Message;
import br.com.briverio.condomino.R;
import app.util.TextHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public abstract class NotificationActivity extends Activity implements NotificationListener, DataSourceListener {
    private ListView listView;
    private ProgressDialog progressDialog;

    private TextView statusView;
    private ProgressBar progressBar;

    /**
     * Holds Message objects. refreshList hands this same list instance to NotificationAdapter, so
     * adding to it or sorting it here changes what the adapter shows once notifyDataSetChanged is
     * called.
     */
    private List notifications = new ArrayList<Message>();
    private NotificationAdapter adapter = null;
    // o sincronizador vai chegar cheio de notificações que vão bombardear o app
    // para evitar ter que listar toda vez que uma notificação for alterada, usamos essa flag
    // para indicar que o sincronizador está "rolando"
    private boolean syncing = false;
    /**
     * Becomes true once the Intent's message has been shown, so the later calls after the load and
     * after the sync do not open its dialog a second time.
     */
    private boolean detailsOpened = false;

    private void showPendingNotification() {
        // reabrir a caixa de detalhes da notificação recebida no Intent somente uma vez
        if (!detailsOpened) {
            // If no stored message has this uuid yet, nothing opens and detailsOpened stays false,
            // so the call made after the sync tries again.
            String notificationId = getIntent().getStringExtra("notificacaoId");
            if (!TextHelper.isNullOrEmpty(notificationId)) {
                Message ticket = getRepository().findMessageByUuid(notificationId);
                if (ticket != null) {
                    // The adapter exists at this point because showPendingNotification is only
                    // called after refreshList has run.
                    adapter.showDetails(ticket);
                    detailsOpened = true;
                }
            }
        }
    }

    private void loadNotifications() {
        new AsyncTask<Void, Void, Boolean>() {
            private List<Message> tickets = new ArrayList<Message>();

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // If loading throws, tickets keeps its initial empty list and onPostExecute
                    // still runs, so an empty list is shown and the sync is started anyway.
                    tickets = getRepository().loadAllMessages();
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                for (Message ticket : tickets)
                    addNotification(ticket);
                // The first call creates the adapter, which showPendingNotification and later
                // refreshes depend on.
                refreshList();
                hideLoading();

                showPendingNotification();
                // The sync starts only after the stored messages are on screen, so the refresh at
                // the end of the sync always finds an adapter.
                syncNotifications();
            }

            @Override
            protected void onPreExecute() {
                showLoading(R.string.loadingNotifications);
            }
        }
        .execute((Void) null);
    }

    protected abstract void syncFromServer();

    private void syncNotifications() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // The flag stays set for the whole server call and is cleared in finally even
                    // when it throws, so later onItemChanged calls refresh the list again.
                    syncing = true;
                    syncFromServer();
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                } finally {
                    syncing = false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // hideLoading clears the status text. On success the last-sync time replaces it;
                // on failure the line stays visible but empty and a toast is shown.
                hideLoading();
                if (result) {
                    String lastSyncLabel = getString(R.string.lastSyncFormat, new Date());
                    statusView.setText(lastSyncLabel);
                    statusView.setVisibility(View.VISIBLE);
                    // This is one sort and redraw for every message the sync added while syncing
                    // was true.
                    refreshList();
                } else
                    Toast.makeText(NotificationActivity.this, R.string.syncFailed, Toast.LENGTH_LONG).show();

                // This retries opening the Intent's message, which the sync may have just stored.
                showPendingNotification();
            }

            @Override
            protected void onPreExecute() {
                showLoading(R.string.syncingNotifications);
                // Fades out the previous last-sync label before the loading text takes its place.
                if (statusView.getVisibility() == View.VISIBLE) {
                    Animation fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
                    statusView.startAnimation(fadeOutAnimation);
                }
            }
        }
        .execute((Void) null);
    }

    protected abstract Boolean sendResponse(Message notification, String response);

    private void showProgressDialog(int messageId) {
        // Each call creates a new dialog, and hideProgressDialog dismisses only the latest one.
        // Because it cannot be cancelled, the user waits until the send finishes.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setTitle(messageId);
        progressDialog.setMessage(getString(R.string.pleaseWait));
        progressDialog.show();
    }

    protected void addNotification(Message notification) {
        // Duplicates are detected with Message.equals, so a message reported again by the
        // repository is not listed twice.
        if (!notifications.contains(notification))
            notifications.add(notification);
    }

    abstract protected CoreDataSource getRepository();

    private void sortNotifications(List notifications) {
        // Worked example: an unanswered message with options and no start date weighs 1100, and an
        // answered one with a start date weighs 0. The ascending comparison puts the 0 first, and
        // the reverse below puts the 1100 first.
        Collections.sort(this.notifications, new Comparator<Message>() {
            private int compareNotifications(Message o1, Message o2) {
                int priority1 = 0;
                // Weights add up to one of 0, 100, 1000 or 1100. Only an unanswered message with
                // options gets 1000.
                if (o1.hasOptions()) { // se não é do tipo opção, tem prioridade padrão
                    if (o1.getResponseDate() == null)
                        priority1 += 1000; // se tem opção e não tem resposta, é aviso prioritário de RESPONDER
                }
                int priority2 = 0;
                if (o2.hasOptions()) // se não é do tipo opção, tem prioridade padrão
                    if (o2.getResponseDate() == null)
                        priority2 += 1000; // se tem opção e não tem resposta, é aviso prioritário de RESPONDER

                // notificações sem data de início recebem peso extra
                if (o1.getStartDate() == null)
                    priority1 += 100;
                if (o2.getStartDate() == null)
                    priority2 += 100;

                // Lower weight sorts first. Equal weights are ordered by publication date, with a
                // null date counted as the earliest.
                if (priority1 > priority2)
                    return 1;
                else if (priority1 < priority2)
                    return -1;
                else {
                    if (o1.getPublicationDate() == null && o2.getPublicationDate() == null)
                        return 0;
                    else if (o1.getPublicationDate() == null)
                        return -1;
                    else if (o2.getPublicationDate() == null)
                        return 1;
                    return o1.getPublicationDate().compareTo(o2.getPublicationDate());
                }
            }

            @Override
            public int compare(Message o1, Message o2) {
                return compareNotifications(o1, o2);
            }
        });

        // Reversing turns the ascending order into highest weight first and newest publication
        // first. Because Collections.sort is stable, reversing also flips the order among exact
        // ties.
        Collections.reverse(this.notifications);
    }

    private void refreshList() {
        // The adapter is created and registered with the repository only once, so the adapter can
        // update its open dialog when a message changes.
        if (adapter == null) {
            adapter = new NotificationAdapter(this, notifications, this);
            listView.setAdapter(adapter);
            getRepository().addListener(adapter);
        }

        sortNotifications(notifications);
        adapter.notifyDataSetChanged();
    }

    public void onOptionSelected(final Message notification, final String option) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // The send runs off the UI thread, and an exception counts as a failed send.
                    return sendResponse(notification, option);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                hideProgressDialog();
                // Only a successful send stamps the response and the current time onto the message
                // and saves it. On false the message is left as it was.
                if (result) {
                    notification.setResponse(option);
                    notification.setResponseDate(new Date());
                    getRepository().save(notification);
                }
            }

            @Override
            protected void onPreExecute() {
                showProgressDialog(R.string.pleaseWait);
            }
        }
        .execute((Void) null);
    }

    @Override
    public void onItemChanged(BaseEntity object) {
        // New notifications are added, and the list is re-sorted immediately unless a sync is
        // running or the local load has not shown the list yet (it shows them when it ends).
        if (object instanceof Message) {
            addNotification((Message)object);
            if (!syncing && adapter != null)
                refreshList();
        }
    }

    protected void hideProgressDialog() {
        // progressDialog is null until the first send, so this is a no-op before then.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    protected void hideLoading() {
        // progressBar is assigned only in showLoading, so it can still be null when hideLoading
        // runs first.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
            progressBar.setActivated(false);
        }
        statusView.setText(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notifications_layout);

        listView = findViewById(R.id.listView);

        statusView = findViewById(R.id.statusView);
        statusView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                syncNotifications();
            }
        });
        statusView.setVisibility(View.INVISIBLE);
        // The activity is registered before the load starts, so messages reported while loading
        // are already collected into notifications.
        getRepository().addListener(this);

        loadNotifications();
    }

    protected void showLoading(int messageId) {
        // The bar is looked up here on every call, and this is the only place the field is set.
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setActivated(true);

        statusView.setText(messageId);
        statusView.setVisibility(View.VISIBLE);
    }
}
