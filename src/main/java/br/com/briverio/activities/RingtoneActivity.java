/*
 * Rings and shows an incoming access request over the lock screen, and lets the resident open it
 * or dismiss it. onCreate sets the window flags, fills the unit and guest details from the store,
 * wires both buttons, and then starts the ringtone service and a timer. Ringing stops on the
 * timer, on any key press or release, or when the activity is destroyed, and stopRinging can be
 * called more than once. Opening forwards the request id to PasswordRequestResponseActivity and
 * closes this screen.
 */
package br.com.briverio.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import br.com.briverio.condomino.R;
import br.com.briverio.condomino.RingtonePlayingService;

import java.util.Timer;
import java.util.TimerTask;

import app.util.DateTimeUtils;
import app.util.ViewUtils;

import app.model.AccessDataSource;
import app.model.AccessRequest;
import app.model.Condomino;
import app.model.DataSourceHolder;

public class RingtoneActivity extends Activity {
    /**
     * Set by loadRequest. It stays null when the intent has no extras and is then forwarded as is.
     */
    private String accessRequestId;
    /**
     * Non-null from startRinging until stopRinging, which uses it as the sign that ringing is
     * active.
     */
    private RingtoneTimerTask timerTask;
    private Timer timer;
    /**
     * Opening finishes this activity, so onDestroy stops the ringtone.
     */
    private View.OnClickListener openClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(RingtoneActivity.this, PasswordRequestResponseActivity.class);
            intent.putExtra("password_request_id", accessRequestId);
            startActivity(intent);
            finish();
        }
    };
    private View.OnClickListener dismissClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Reads the id from "solicitacao_acesso_id" and forwards it as "password_request_id". The
     * condomino is the authorizer stored for the request's unit. With no extras
     * nothing is filled, yet ringing still starts.
     */
    private void loadRequest() {
        Bundle params = getIntent().getExtras();
        if (params == null) return;
        accessRequestId = params.getString("solicitacao_acesso_id");
        AccessRequest request = getAppStore().findAccessRequestByUuid(accessRequestId);
        String key = getAppStore().findAccessUuidByUnit(request.getUnitId());
        Condomino condomino = getAppStore().findAccessByUuid(key);
        ViewUtils.setTextInActivity(this, R.id.guestUnityTxt, condomino.getUnidadeIdentificacao());
        ViewUtils.setTextInActivity(this, R.id.guestTowerTxt, condomino.getTorreNome());
        ViewUtils.setTextInActivity(this, R.id.guestCondominiumTxt, condomino.getCondominioNome());
        ViewUtils.setTextInActivity(this, R.id.guestNameTxt, request.getGuestName());
        ViewUtils.setTextInActivity(this, R.id.guestReasonTxt, request.getInviteReason());
        // Shown as day/month/year with 24-hour hours and minutes.
        ViewUtils.setTextInActivity(this, R.id.guestDhRequestTxt, DateTimeUtils.formatWithPattern(request.getGeneratedAt(), "dd/MM/yyyy HH:mm"));
    }

    private AccessDataSource getAppStore() {
        return DataSourceHolder.getInstance(this);
    }

    /**
     * The service starts right away. The task's first run comes after 300000 ms and then repeats
     * every 1000 ms until it is cancelled.
     */
    private void startRinging() {
        RingtonePlayingService.start(this);

        timer = new Timer();
        // Encerra o toque e fecha a tela após 5 minutos
        timerTask = new RingtoneTimerTask(this);
        timer.schedule(timerTask, 300000L, 1000L);

    }

    /**
     * The timerTask check means calls from keys, the timer and onDestroy stop the service only
     * once. Both references are cleared afterwards.
     */
    private void stopRinging() {
        if (timerTask != null) {
            RingtonePlayingService.stop(this);
            timerTask.cancel();
            timerTask = null;
            timer = null;
        }

    }

    /**
     * These flags let the screen wake up, show above the keyguard and stay on while ringing.
     */
    private void showOverLockScreen() {
        final Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ringing_activity);
        showOverLockScreen();
        loadRequest();
        Button btnOpen = findViewById(R.id.btn_exibir_notification);
        Button btnDismiss = findViewById(R.id.btn_ignorar);
        btnOpen.setOnClickListener(openClickListener);
        btnDismiss.setOnClickListener(dismissClickListener);
        // Ringing starts even when loadRequest found no extras.
        startRinging();
    }

    @Override
    protected void onDestroy() {
        stopRinging();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        stopRinging();
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        stopRinging();
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Inner class, so run can reach the outer stopRinging. It runs on the timer thread and hands
     * its UI work to the main thread.
     */
    class RingtoneTimerTask extends TimerTask {
        private Activity activity;
        public RingtoneTimerTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // A null or finishing activity leaves nothing to close, so the task only cancels
            // itself. Otherwise stopRinging on the UI thread cancels this same task, which stops
            // the one-second repeats.
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopRinging();
                        activity.finish();
                    }
                });
            } else {
                this.cancel();
            }
        }

    }
}
