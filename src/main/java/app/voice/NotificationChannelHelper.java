/*
 * Makes sure the app's notification channel exists and returns its id, or null on versions before
 * Android 8.0, which have no channels.
 */
package app.voice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

public abstract class NotificationChannelHelper {

   public static String ensureNotificationChannel(Context context) {
      String channelId = null;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
         NotificationChannel channel = notificationManager.getNotificationChannel("br.com.briverio.condomino");
         // The channel is only built when it is absent, so the settings of an existing channel,
         // including any the user changed, are left as they are.
         if (channel == null) {
            channel = ChannelFactory.createChannel("br.com.briverio.condomino", "Condômino", NotificationManager.IMPORTANCE_DEFAULT);
            // Configure the notification channel.
            channel.setLightColor(Color.BLUE);
            // Private visibility hides the content of these notifications on a secure lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(channel);
         }
         channelId = "br.com.briverio.condomino";
      }
      return channelId;
   }
}
