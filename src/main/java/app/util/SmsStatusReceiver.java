/*
 * Turns the SMS status broadcasts requested by SmsSender into short toasts. onReceive stores the
 * context the helpers need, then picks a helper by comparing the intent action with SmsSender's
 * two action fields, passing the result code the broadcast carries.
 */
package app.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.Toast;

public class SmsStatusReceiver extends BroadcastReceiver {

	Context context;

	private void showDeliveryToast(int result) {
		switch (getResultCode()) {
		case Activity.RESULT_OK:
			Toast.makeText(context, "SMS recebido pelo destinatário", Toast.LENGTH_SHORT).show();
			break;
		case Activity.RESULT_CANCELED:
			Toast.makeText(context, "O SMS foi recebido", Toast.LENGTH_SHORT).show();
			break;
		}

	}

	private void showSentToast(int result) {
		String msg;
		// Result codes not listed here show no toast at all.
		switch (result) {
		case Activity.RESULT_OK:
			msg = "SMS enviado";
			break;
		case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
			msg = "Erro ao enviar";
			break;
		case SmsManager.RESULT_ERROR_RADIO_OFF:
			msg = "Radio off";
			break;
		case SmsManager.RESULT_ERROR_NULL_PDU:
			msg = "Null PDU";
			break;
		case SmsManager.RESULT_ERROR_NO_SERVICE:
			msg = "Sem serviço. Não foi possível enviar o SMS";
			break;
		default:
			return;
		}
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Must be set before either helper runs, since both build their toast from this field.
		this.context = context;

		String intentAction = intent.getAction();
		if (intentAction.equals(SmsSender.sentAction))
			showSentToast(getResultCode());
		else if (intentAction.equals(SmsSender.deliveredAction))
			showDeliveryToast(getResultCode());
	}

}
