/*
 * Shows the devices the adapter holds as list rows and sends commands to them when a row is
 * tapped. Each row shows names, a background that marks whether the device is ready, an access
 * code when the keyboard channel is available, and one icon per channel coloured by its status.
 * Tapping a row opens a dialog of the device's actions, and the chosen action goes to
 * KeyCommandSender. As a DeviceListener, the adapter removes, moves or keeps rows when a device
 * reports a change, then refreshes the list.
 */
package ekey.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.briverio.condomino.R;

import java.util.ArrayList;
import java.util.List;

import app.model.AccessDataSource;
import app.model.Condomino;
import app.model.DataSourceHolder;
import app.util.TextHelper;
import app.util.ViewUtils;

import ekey.device.CommunicationInterface.ConnectionStatus;
import ekey.device.DeviceListener;
import ekey.device.KeyDevice;
import ekey.device.KeyDevice.InterfaceType;

/**
 * Items are KeyDevice objects; the raw ArrayAdapter type means getItem results are cast back to
 * KeyDevice.
 */
public class DeviceListAdapter extends ArrayAdapter implements DeviceListener
{
	private Activity activity;
	
			
	/**
	 * The row layout and its condominio_txt view are handed to ArrayAdapter, so super.getView
	 * inflates the row and fills that text view before bindView overwrites it.
	 */
	public DeviceListAdapter(Activity context, List objects)
	{
		super(context, R.layout.ekey_status_item, R.id.condominio_txt, objects);
		this.activity = context;
	}
	
	private Activity getActivity()
	{
		return activity; 
	}

	private AccessDataSource getStore()
	{
		return DataSourceHolder.getInstance(getContext());
	}

	/**
	 * Works on every row, new or recycled, so each field, visibility and listener is set on every
	 * call and nothing carries over from the previous device.
	 */
	private View bindView(final KeyDevice device, View view)
	{
		Resources r = getContext().getResources();

		TextView condominioTxt = view.findViewById(R.id.condominio_txt);
		TextView dispositivoTxt = view.findViewById(R.id.dispositivo_txt);
		TextView equipamentoTxt = view.findViewById(R.id.equipamento_txt);

		//background
		view.setBackgroundColor(device.isReady() ? r.getColor(R.color.white) : r.getColor(R.color.blue_bright));

		//text
		condominioTxt.setText(device.getCondominioName());
		dispositivoTxt.setText(device.getDisplayName());
		equipamentoTxt.setText(device.getName());

		//senha
		View senhaTxt = view.findViewById(R.id.senha_txt);
		Condomino gp = getStore().findAccessByCondominiumId(device.getCondominioId());
		String code;
		// The checks short-circuit left to right, so the code is only generated once an access
		// record exists and the keyboard status is AVALIABE; an empty or null code also hides the
		// view.
		if(gp == null || device.getInterfaceStatus(InterfaceType.KEYBOARD) != ConnectionStatus.AVALIABE || TextHelper.isNullOrEmpty((code = gp.getGeneratedCode(true))))
		{
			senhaTxt.setVisibility(View.GONE);
		}
		else
		{
			ViewUtils.setText(view, R.id.senha_txt, code);
			senhaTxt.setVisibility(View.VISIBLE);
		}

		//icons
		updateIcon(view, R.id.bluetooth_ico, device, InterfaceType.BLUETOOTH);
		updateIcon(view, R.id.wifi_ico, device, InterfaceType.INTRANET);
		updateIcon(view, R.id.wifi_direct_ico, device, InterfaceType.WIFI_DIRECT);
		updateIcon(view, R.id.internet_ico, device, InterfaceType.INTERNET);
		// The QR code icon has no channel of its own and mirrors the INTERNET status.
		updateIcon(view, R.id.qrcode_ico, device, InterfaceType.INTERNET);
		updateIcon(view, R.id.nfc_ico, device, InterfaceType.NFC);
		updateIcon(view, R.id.keyboard_ico, device, InterfaceType.KEYBOARD);


		//on click
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showActionDialog(device);
			}
		});

		return view;
	}

	/**
	 * With several types, the icon reflects the single highest status among them.
	 */
	private void updateIcon(View view, int iconId, KeyDevice device, InterfaceType...types)
	{
		View v = view.findViewById(iconId);

		float alpha = 1f;
		int color = Color.TRANSPARENT;
		int visibility = View.VISIBLE;
		ConnectionStatus status = ConnectionStatus.NOT_FOUND;
		// compareTo on an enum follows declaration order, so the status declared latest wins; the
		// search starts from NOT_FOUND.
		for (InterfaceType type : types)
        {
            ConnectionStatus other = device.getInterfaceStatus(type);
            if (other.compareTo(status) > 0)
                status = other;
        }
		// AVALIABE has no case, so it keeps the defaults: visible, transparent background, full
		// opacity.
		switch (status)
		{
			case NOT_FOUND://prioridade mais baixa
			case UNKNOWN:
				visibility = View.GONE;
				break;

			case DISABLED:
				alpha = 0.25f;
				color = Color.DKGRAY;
				break;

			case DISCONNECTED:
				alpha = 0.70f;
				color = Color.GRAY;
				break;

			case SEARCHING:
				alpha = 0.90f;
				color = Color.BLUE;
				break;

			case BUSY://prioridade mais alta
				color = Color.RED;
				break;
		}

		v.setVisibility(visibility);
		v.setBackgroundColor(color);
		v.setAlpha(alpha);
	}

	protected void sendSelectedAction(KeyDevice device, String action)
	{
		new KeyCommandSender(getContext()).sendCommand(getActivity(), device, action);
	}

	/**
	 * Entries may take the form "code:label"; the label is shown and only the code is sent.
	 */
	protected void showActionDialog(final KeyDevice device)
	{
		//configuração da mensagem
		List<String> actions = new ArrayList<String>();
		if(device.getActions() == null || device.getActions().size() == 0)
		{
			actions = new ArrayList<String>();
			actions.add(getContext().getString(R.string.ekey_acao_padrao));
		}
		else
		{
			actions.addAll(device.getActions());
		}

		// Cancel is always appended last, so its index is choices.size() - 1.
		actions.add(getContext().getString(R.string.ekey_acao_cancelar));

		CharSequence[] seq = new CharSequence[actions.size()];
		int cou = 0;
		for (String act : actions)
		{
			// Only a colon after the first character splits; for "1:Open" the dialog shows "Open",
			// while ":Open" is shown whole.
			int p = act.indexOf(":");
			if(p > 0) act = act.substring(p +1);
			seq[cou++] = act;
		}

		final List<String> choices = actions;

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(device.getName())
				.setItems(seq, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Any index at or past the last entry is treated as cancel.
						if(which >= choices.size() -1)
						{
							//canceled
						}
						else
						{
							String o = choices.get(which);
							int p = o.indexOf(":");
							// For "1:Open" the sent action is "1"; an entry without a colon is
							// sent unchanged.
							String ac = p > 0 ? o.substring(0, p) : o;
							sendSelectedAction(device, ac);
						}

					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Row ids come from the device's unique id rather than its position.
	 */
	@Override
	public long getItemId(int position)
	{
		KeyDevice device = (KeyDevice)getItem(position);
		return device.getUniqueId();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		Log.d("EKeyDeviceAdapter", "getView( " + position + ")");
		if(view == null)
		{
			// A recycled view skips inflation and is simply rebound.
			view = super.getView(position, view, parent);
		}
		return bindView((KeyDevice)getItem(position), view);
	}

	@Override
	public void onDeviceUpdated(KeyDevice device)
	{
		Log.i("EKeyDeviceAdapter", "Device updated: " + device.getSid());

		// getPosition finds the device by equals, and gives -1 when it is absent.
		int p = getPosition(device);
		if(!device.isVisible())
		{
			if(p >= 0)
			{
				remove(getItem(p));
			}
		}
		else if(device.isReady())
		{
			if(p >= 0)
			{
				remove(getItem(p));
			}
			// A ready device is always moved to, or added at, the top.
			insert(device, 0);
		}
		else//not ready
		{
			// A device that is not ready stays only if its keyboard channel is available; it stays
			// at its current position and is never added when absent.
			if(device.getInterfaceStatus(InterfaceType.KEYBOARD) != ConnectionStatus.AVALIABE)
			{
				if(p >= 0) remove(getItem(p));
			}
		}
		// Called after every branch, even when nothing changed.
		notifyDataSetChanged();
	}
}
