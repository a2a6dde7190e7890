/*
 * Sends one text message through the default SmsManager and asks for two status broadcasts,
 * carrying sentAction and deliveredAction, which SmsStatusReceiver compares against these same
 * static fields. Failures are only logged, so callers get no error back.
 */
package app.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.util.Log;

public abstract class SmsSender {

	public static String sentAction = "SMS_SENT";

	public static String deliveredAction = "SMS_DELIVERED";

	public static void sendSms(Context context, String num, String text) {
		try {
			SmsManager smsManager = SmsManager.getDefault();

			PendingIntent sender = PendingIntent.getBroadcast(context, 0, new Intent(sentAction),
					PendingIntent.FLAG_IMMUTABLE);

			PendingIntent receiver = PendingIntent.getBroadcast(context, 0, new Intent(deliveredAction),
					PendingIntent.FLAG_IMMUTABLE);

			smsManager.sendTextMessage(num, null, text, sender, receiver);

		} catch (Exception e) {
			Log.e("SMS", "Erro ao enviar o SMS: " + e.getMessage(), e);
		}
	}
}
