/*
 * Checks whether a key device's Wi-Fi network is nearby. A background thread registers a receiver
 * and starts a scan, and the receiver adds each SSID it gets to a shared synchronized list.
 * Meanwhile the caller's thread polls that list every 500 ms for an SSID carrying the device's sid
 * or session sid, until one is found or the timeout runs out. The receiver is removed after the
 * scan thread has finished.
 */
package ekey.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ekey.device.KeyDevice;

public class WifiScanner
{
	private Context context;
	private Context getContext() { return context; }

	public WifiScanner(Context context)
	{
		this.context = context;
	}

	/**
	 * Each call returns a new scanner with its own SSID list and receiver.
	 */
	public static WifiScanner forContext(Context context)
	{
		return new WifiScanner(context);
	}

	/**
	 * Shared between the receiver and the polling loop, hence synchronized; it may hold duplicates
	 * across scans.
	 */
	private List ssids = Collections.synchronizedList(new ArrayList());

	private BroadcastReceiver scanReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context applicationContext, Intent intent)
		{
			List<ScanResult> results = wifiManager.getScanResults();
			for (int i = 0; i < results.size(); i++)
			{
				ssids.add(results.get(i).SSID);
			}
		}
	};
	private WifiManager wifiManager;

	/**
	 * Blocks the calling thread for up to the timeout, so it must not run on the UI thread.
	 */
	public boolean isDeviceNearby(final KeyDevice device, int timeout)
	{
		//polling com timeout para verificar se o dispositivo wifi está disponível
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				// Clears results left from an earlier call on this instance before the new scan.
				ssids.clear();
				wifiManager = (WifiManager)getContext().getSystemService(Context.WIFI_SERVICE);
				getContext().registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
				boolean success = wifiManager.startScan();
				if(!success)
				{
					Log.w("LocationHandler", "Não foi possível iniciar a pesquisa.");
				}

			}
		};
		t.start();

		//basta que um seja achado
		int[] sids = new int[]{device.getSid(), device.getSessionSid()};
		// Polling starts at once, so the first checks may see an empty list while the scan is
		// still running.
		boolean nearby = waitForSignal(sids, timeout);
		// The receiver was registered by the thread above, so it is removed once that has run.
		try
		{
			t.join();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		getContext().unregisterReceiver(scanReceiver);
		return nearby;
	}

	/**
	 * Checks every 500 ms; with a timeout of 5000 the list is checked at most 10 times before
	 * false is returned.
	 */
	public boolean waitForSignal(int[] sids, int timeout)
	{
		do
		{
			try
			{
				if(timeout <= 0)
					return false;

				if(ssids.size() > 0)
				{
					for(int sid : sids)
					{
						// Ids of zero or less are skipped, so a device without a session sid is
						// matched on its sid alone.
						if(sid <= 0) continue;

						//ssid terminado em ":" + sid
						String suffix = ":" + String.valueOf(sid);

						//ssid iniciado com sid + ":"
						String prefix = String.valueOf(sid) + ":";

						// Iterates over a copy so the receiver can keep adding while the list is
						// scanned; for sid 12, "Gate:12" and "12:Gate" match but "Gate:123" does
						// not.
						for(Object scaned : new ArrayList(ssids))
							if(((String)scaned).endsWith(suffix) || ((String)scaned).startsWith(prefix))
								return true;
					}
				}

				Thread.sleep(500);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			// The timeout shrinks by 500 even after an interrupt, so the loop still ends.
			timeout -= 500;
		}
		while(true);
	}
}
