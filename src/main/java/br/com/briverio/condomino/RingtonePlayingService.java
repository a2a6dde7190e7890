/*
 * Plays an alert in the background when started and silences it when stopped, using the static
 * start and stop helpers as its entry points. Each start command reads the PASSWORD_REQUEST_ALERT
 * preference. With "both", the default, or "vibrate" it vibrates for one second. With "both" or
 * "sound" it loops the default ringtone on the ring stream. The looping player is kept in a field
 * so that onDestroy, reached through stop(), can stop and release it.
 */
package br.com.briverio.condomino;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import java.io.IOException;

public class RingtonePlayingService extends Service {

    private MediaPlayer mediaPlayer;

    public static void start(Context ctx) {
        ctx.startService(new Intent(ctx, RingtonePlayingService.class));
    }

    public static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, RingtonePlayingService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; clients cannot bind to it.
        return null;
    }

    // execution of the service will start
    // on calling this method
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        playAlert();
        // START_NOT_STICKY keeps the system from recreating the service after it is killed, so a
        // killed alert stays silent.
        return START_NOT_STICKY;
    }

    private void playAlert() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Any value other than both, vibrate or sound produces neither vibration nor sound.
        final String alertMode = prefs.getString("PASSWORD_REQUEST_ALERT", "both");
        if (alertMode.equals("both") || alertMode.equals("vibrate")) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(1000);
        }
        if (alertMode.equals("both") || alertMode.equals("sound")) {
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            RingtoneManager.getRingtone(getApplicationContext(), alarmSound);
            try {
                // A second start replaces the looping player, so the one playing is released first.
                if (mediaPlayer != null) mediaPlayer.release();
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(this, alarmSound);
                // Playing on the ring stream ties the volume to the ringer volume rather than the
                // media volume.
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                // Looping keeps the ringtone sounding until stop() destroys the service.
                mediaPlayer.setLooping(true);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                // If setDataSource or prepare fails, the error is only printed; any vibration has
                // already run and there is no sound.
                e.printStackTrace();
            }
        }
    }

    // execution of service will done
    // on destroy method  
    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            // stopping playback
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }
}
