/*
 * Lists access requests from the data source. Tapping one opens PasswordRequestResponseActivity
 * with the request's uuid, and tapping the action bar icon shakes it and asks the server to sync.
 * The screen registers itself as a DataSourceListener, so any AccessRequest change rebuilds the
 * list. Opening it stops the ringtone.
 */
package br.com.briverio.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import br.com.briverio.condomino.R;
import br.com.briverio.condomino.RingtonePlayingService;

import app.model.AccessDataSource;
import app.model.AccessRequest;
import app.model.BaseEntity;
import app.model.DataSourceHolder;
import app.model.DataSourceListener;
import app.util.ViewUtils;
import adapters.NotificationAdapter;
import ekey.api.RemoteServices;

public class NotificationActivity extends Activity implements DataSourceListener {

    private ListView listNotification;
    private NotificationAdapter adapter;

    private void playShakeAndSync() {
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake_short);
        ImageView iconImage = findViewById(R.id.action_bar_icon);
        iconImage.startAnimation(animation);
        RemoteServices remote = new RemoteServices(this);
        // The list is not refreshed here; it is rebuilt when onItemChanged reports an
        // AccessRequest change.
        remote.syncRequests();
    }

    private AccessDataSource getRepository() {
        return DataSourceHolder.getInstance(this);
    }

    private void loadNotifications() {
        // Builds a new adapter over a fresh load on each call, replacing the previous one instead
        // of updating it.
        adapter = new NotificationAdapter(this, getRepository().loadAllAccessRequests());
        listNotification.setAdapter(adapter);
    }


    @Override
    public void onItemChanged(BaseEntity item) {
        // Changes to other entity types leave the list alone.
        if (item instanceof AccessRequest) {
            loadNotifications();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.hideTitleBar(this);
        setContentView(R.layout.activity_notification);

        listNotification = findViewById(R.id.listNotification);
        listNotification.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's item id serves as the request's database id for the lookup, and
                // the opened screen receives the request's uuid instead.
                long requestId = adapter.getItemId(position);
                BaseEntity notification = getRepository().findAccessRequestById(requestId);
                Intent intent = new Intent(NotificationActivity.this, PasswordRequestResponseActivity.class);
                intent.putExtra("password_request_id", notification.getUuid());
                startActivity(intent);
            }

        });
        ImageView iconImage = findViewById(R.id.action_bar_icon);
        iconImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                playShakeAndSync();
            }
        });

        loadNotifications();
        // The listener is registered after the first load, so changes from then on rebuild the
        // list.
        getRepository().addListener(this);
        RingtonePlayingService.stop(this);
    }

}
