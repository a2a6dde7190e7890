/*
 * Sends an action to a key device in the background, wrapped in a one-time guest pass. A progress
 * dialog opens on the UI thread. The background step issues the pass from the local store and
 * sends the action with its password, unit person id and device sid. It then records the outcome
 * on the pass and saves it. On the UI thread, the result becomes either an error dialog or a
 * toast, and on success the calling activity is finished.
 */
package ekey.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import br.com.briverio.condomino.R;

import ekey.device.BleProtocol;
import ekey.device.CommandResponse;
import ekey.device.KeyDevice;
import ekey.device.ProgressListener;
import ekey.device.RequestEncoder;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.model.AccessDataSource;
import app.model.DataSourceHolder;
import app.model.GuestPass;

public class KeyCommandSender
{
	public KeyCommandSender(Context context)
	{
		this.context = context;
	}

	private Context context;
	private Context getContext() {return context;}

	private AccessDataSource getStore()
	{
		return DataSourceHolder.getInstance(getContext());
	}


	/**
	 * The pass is issued for the device's condominium id and cuuid; a null result aborts the send.
	 */
	private GuestPass issueAuthRecord(KeyDevice device)
	{
		String condominio = device.getCondominioId();
		String pessoa = device.getCuuid();

		GuestPass auth = getStore().issueKeyByCode(condominio, pessoa);

		return auth;
	}




	public void sendCommand(Activity activity, KeyDevice device, String action)
	{
		//controle de processamento assincrono
		task = new AsyncTask()
		{
			private ProgressDialog progressDialog;
			private String message;

			// Runs off the UI thread; both the store access and the device send block here.
			protected CommandResponse sendInBackground(String... params)
			{
				Log.i("EKeyRunningAction", "FireActionEventResponse doInBackground");

				Map args = new TreeMap();

				//gera dados de acesso
				GuestPass ar = issueAuthRecord(device);
				if(ar == null)
				{
					this.message = "Falha ao gerar senha de acesso.";
					return null;
				}
				// The password, the unit person id and the device sid are the only arguments sent
				// with the action.
				args.put(BleProtocol.TAG_SE, ar.getPassword());
				args.put(BleProtocol.TAG_AU, ar.getUnitPersonId());
				args.put(BleProtocol.TAG_DS, String.valueOf(device.getSid()));

				// Progress callbacks are forwarded through publishProgress so the dialog text is
				// changed on the UI thread.
				CommandResponse response = device.sendCommand(action, args, RequestEncoder.getDefaultSessionId(), new ProgressListener()
				{
					@Override
					public void onProgress(List threads, int remainingMs)
					{
						String text = KeyDevice.buildStatusText(threads, remainingMs);
						publishProgress(new String[]{text});
					}
				});

				//se for possivel fazer a entrada o acesso foi utilizado
				String s = "Revogada";
				// s first holds the status stored on the pass and is then reused for the log text;
				// a null or failed response marks the pass "Revogada", and success marks it
				// "Utilizada" with both access and exit times.
				if(response == null)
				{
					ar.setStatus(s);
					ar.setAccessAt(new Date());
					s = "Senha não entregue";
				}
				else if(response.isSuccess())
				{
					s = "Utilizada";
					ar.setStatus(s);
					ar.setAccessAt(new Date());
					ar.setExitAt(new Date());
					s = "Senha aprovada";
				}
				else
				{
					ar.setStatus(s);
					ar.setAccessAt(new Date());
					s = "Senha rejeitada";
				}
				Log.i("EKeyRunningAction", s);

				//atualiza status
				getStore().save(ar);

				return response;
			}


			// Runs on the UI thread after the background step, with its response or null.
			protected void finishSend(CommandResponse response)
			{
				try
				{
					// Dismiss errors are swallowed so the result is still shown.
					if(progressDialog != null) progressDialog.dismiss();
				}
				catch (Exception ex)
				{
				}

				int msg = R.string.ekey_error_unknow_title;

				// With a response, its localized message replaces the one set in the background
				// step.
				if(response != null)
				{
					msg = R.string.ekey_error_response_title;
					message = response.getLocalizedMessage(getContext());
				}

				if(response == null || !response.isSuccess())
				{
					new AlertDialog.Builder(getContext())
						.setTitle(msg)
						.setMessage(message)
						.setNegativeButton(android.R.string.no, null)
						.setCancelable(true)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.show();
				}
				else
				{
					// Only a successful response shows the toast and finishes the activity.
					Toast.makeText(getContext(), getContext().getString(R.string.ekey_send_command_success, message), Toast.LENGTH_LONG).show();

					if(activity != null)
						activity.finish();
				}
			}


			// Shows the fixed sending description with the latest status text on a new line.
			protected void showProgress(String... values)
			{
				if(progressDialog != null)
				{
					String msg = getContext().getString(R.string.ekey_sending_description) + "\n" + values[0];
					progressDialog.setMessage(msg);
				}
				super.onProgressUpdate(values);
			}

			@Override
			protected void onProgressUpdate(Object[] values)
			{
				showProgress((String[])values);
			}

			@Override
			protected Object doInBackground(Object[] objects)
			{
				return sendInBackground((String[])objects);
			}

			@Override
			protected void onPostExecute(Object o)
			{
				finishSend((CommandResponse)o);
			}

			@Override
			protected void onPreExecute()
			{
				// Runs on the UI thread before the background step, so the dialog exists before
				// any progress arrives.
				progressDialog = ProgressDialog.show(getContext(), getContext().getString(R.string.ekey_sending_auth_code), getContext().getString(R.string.ekey_sending_description), true);
				super.onPreExecute();
			}
		};

		// The thread pool executor lets this task run alongside other AsyncTasks instead of
		// waiting in the serial queue.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{action});
	}



	/**
	 * Holds only the most recently started task; each call replaces it.
	 */
	private AsyncTask task;
}
