/*
 * Shows a fullscreen splash for one second, then goes to the home screen when an access is stored,
 * or to first-access setup otherwise. A data sync starts in the meantime.
 */
package br.com.briverio.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import br.com.briverio.condomino.R;
import br.com.briverio.condomino.ui.HomeActivity;

import app.model.AccessDataSource;
import app.model.Condomino;
import app.model.DataSourceHolder;

public class SplashActivity extends Activity {
    private Intent nextIntent;

    private AccessDataSource getAppStore() {
        return DataSourceHolder.getInstance(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flags and the no-title feature are set before setContentView, which
        // requestWindowFeature requires.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);

        // Get the repository...
        final AccessDataSource appStore = getAppStore();
        // Read once before the delay, so an access the sync adds during that second does not
        // change which screen opens.
        final Condomino access = appStore.findFirstAccess();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                nextIntent = !(access == null) ? new Intent(SplashActivity.this, HomeActivity.class) : new Intent(SplashActivity.this, FirstAccessActivity.class);
                startActivity(nextIntent);
                finish();
            }
        }, 1000);

        // Start to sync all data....
        appStore.startSync();
    }
}
