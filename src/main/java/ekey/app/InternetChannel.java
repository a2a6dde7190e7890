/*
 * Reaches key devices through the app's remote services over the Internet, acting as the INTERNET
 * channel of a KeyDevice. Static helpers load data from the server: one waits five seconds on a
 * background thread, then stores each access's gates and their linked devices and reloads the
 * EKeyManager; the other fetches one device's status and applies it to the manager's devices.
 * Instance methods report connectivity from Android's ConnectivityManager and send door commands
 * through RemoteServices. When the device is in proximity mode, sending first checks for its Wi-Fi
 * signal with WifiScanner.
 */
package ekey.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.util.Log;

import java.util.List;
import java.util.Map;

import app.model.AccessDataSource;
import app.model.Condomino;
import app.model.Gate;
import app.model.NetworkDevice;
import app.remote.RemoteResponse;
import app.util.JsonWrapper;

import br.com.briverio.ekeyclient.EKeyManager;

import ekey.api.RemoteServices;
import ekey.device.CommandResponse;
import ekey.device.CommunicationInterface;
import ekey.device.KeyDevice;
import ekey.device.KeyDevice.InterfaceType;
import ekey.device.ResultCodes;

public class InternetChannel extends CommunicationInterface
{
    private Context context;

    public InternetChannel(KeyDevice device, Context context)
    {
        super(device, InterfaceType.INTERNET);
        this.context = context;
    }

    private Context getContext()
    {
        return context;
    }

    /**
     * Returns at once; the work runs on a new thread, so callers must not expect the data to be
     * loaded when this returns.
     */
    public static void startDelayedPreload(final Context context, final AccessDataSource store, final EKeyManager manager)
    {
        //preload
        new Thread()
        {
            @Override
            public void run()
            {
                // Tags the thread's network traffic with its thread id so TrafficStats can
                // attribute it.
                TrafficStats.setThreadStatsTag((int)Thread.currentThread().getId());

                //carga de dados do servidor
                try
                {
                    // If the sleep is interrupted, the preload starts at once instead of after the
                    // full delay.
                    Thread.sleep(5000);//aguarda inicialização completa
                } catch (InterruptedException ex)
                {
                }

                //preload
                preloadDevices(context, store, manager);
            }
        }.start();
    }

    /**
     * deviceCode is parsed into a cuuid and a sid; the string passed to execute is not used.
     */
    public static void syncDeviceStatus(final Context context, final EKeyManager manager, String deviceCode)
    {
        new AsyncTask()
        {
            protected Boolean syncStatus(String... params)
            {
                RemoteServices remote = new RemoteServices(context);
                String cuuid = KeyDevice.parseCuuid(deviceCode);
                int sid = KeyDevice.parseSid(deviceCode);

                RemoteResponse response = remote.getEquipmentStatus(cuuid, sid);
                if (response.isSuccess())
                {
                    try
                    {
                        JsonWrapper result = new JsonWrapper(response.body);
                        if (!RemoteServices.isErrorResponse(result))
                        {
                            //salva o estado do dispositivo pedido
                            KeyDevice self = manager.getDevice(sid);
                            // On a successful reply the device gets a fresh Internet channel
                            // before its data is updated.
                            CommunicationInterface ci = new InternetChannel(self, context);

                            self.updateInterface(ci);

                            if (!self.isReady())
                            {
                                JsonWrapper equipamento = result.getObject("equipamento");

                                //primeiro atualiza o device principal
                                if (equipamento.getInteger("sid") == sid)
                                {
                                    // The main device is updated from the equipment object only
                                    // when the reply's sid matches the requested one.
                                    self.updateFromJson(equipamento, null);
                                }

                                //depois em laço atualiza os demais, inclusive o principal novamente.
                                JsonWrapper links = equipamento.getArray("dispositivos");
                                // Each link in "dispositivos" updates its own device through the
                                // manager, and the link for the requested sid updates that device
                                // again with link data.
                                for (int i = 0; i < links.length(); i++)
                                {
                                    JsonWrapper link = links.getObject(i);
                                    int lsid = link.getInteger("sid");
                                    if (lsid == self.getSid())
                                    {
                                        self.updateFromJson(equipamento, link);
                                    } else
                                    {
                                        KeyDevice dev = manager.getDevice(lsid);
                                        dev.updateFromJson(equipamento, link);
                                    }
                                }
                            }

                            manager.getDevice(sid);
                        }

                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }

                }
                return Boolean.FALSE;//error
            }

            @Override
            protected Object doInBackground(Object[] objects)
            {
                // Runs on the AsyncTask background thread, so the remote call never blocks the UI
                // thread.
                return syncStatus((String[])objects);
            }
        }.execute(new String[]{""});
    }

    /**
     * Runs on the caller's thread and makes one blocking request per locally stored access.
     */
    private static void preloadDevices(Context context, AccessDataSource store, EKeyManager manager)
    {
        //carga para cada um dos acesso localmente disponíveis.
        List<Condomino> accessList = store.loadAllAccesses();
        // An empty access list skips all requests but still reaches the reload at the end.
        for (Condomino condomino : accessList)
        {
            RemoteServices remote = new RemoteServices(context);
            RemoteResponse response = remote.fetchCondominiumDevices(condomino);
            // A failed request or an exception affects only that access; the loop continues with
            // the next one.
            if (response.isSuccess())
            {
                try
                {
                    JsonWrapper result = new JsonWrapper(response.body);
                    if (!RemoteServices.isErrorResponse(result))
                    { //atualização local dos dados de acesso.
                        JsonWrapper equipamentos = result.getArray("itens");
                        for (int i = 0; i < equipamentos.length(); i++)
                        {
                            JsonWrapper equip = equipamentos.getObject(i);
                            // Gates are upserted by their "id": an existing record is updated,
                            // otherwise a new one is created.
                            Gate gate = store.findGateByUuid(equip.getString("id"));
                            if (gate == null)
                                gate = new Gate(store, equip.getString("id"));
                            gate.loadFromJson(equip);
                            // Linked devices are stored only when the gate itself was saved.
                            if (store.saveItem(gate, true))
                            {
                                //atualiza dispositivos do equipamento
                                JsonWrapper dispositivos = equip.getArray("dispositivos");
                                for (int k = 0; k < dispositivos.length(); k++)
                                {
                                    JsonWrapper disp = dispositivos.getObject(k);
                                    // Devices are also upserted by "id" and then tied to their
                                    // gate through its uuid.
                                    NetworkDevice link = store.findDeviceByUuid(disp.getString("id"));
                                    if (link == null)
                                        link = new NetworkDevice(store, disp.getString("id"));
                                    link.loadFromRecord(disp);
                                    // The equipment id is set after loadFromRecord, so it wins
                                    // over any value in the record.
                                    link.setEquipmentId(gate.getUuid());
                                    if (!store.saveItem(link, true))
                                        Log.w("INetDevCommInterface", "Falha ao atualizar o dispositivo: " + disp.getString("id"));
                                }
                            }
                        }
                    }
                } catch (Exception ex)
                {
                    Log.w("INetDevCommInterface", "Preload de dispositivos falhou.", ex);
                }
            }
        }
        // The devices of the gates just stored join the manager.
        manager.reload();
    }

    /**
     * Fixed tier for this channel; the keyboard channel returns 999.
     */
    @Override
    public int getSendTier()
    {
        return 3;
    }

    @Override
    public String getDisplayText(int size)
    {
        // Label by available width: 2 or less gives "IN", 3 to 4 gives "Inet", anything larger
        // "Internet".
        return size <= 2 ? "IN"
                         : (size <= 4 ? "Inet"
                                      : "Internet");
    }

    @Override
    public ConnectionStatus getStatus()
    {
        // The status describes the phone's active network, not whether the device itself can be
        // reached.
        ConnectivityManager connMgr = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo i = connMgr.getActiveNetworkInfo();
        // No active network gives DISABLED; connected or connecting gives AVALIABE; otherwise
        // DISCONNECTED.
        return i != null ? (i.isConnectedOrConnecting() ? ConnectionStatus.AVALIABE
                                                        : ConnectionStatus.DISCONNECTED
				)
                         : ConnectionStatus.DISABLED;
    }

    @Override
    public boolean isConnected()
    {
        ConnectionStatus status = getStatus();
        // getStatus here never returns BUSY, so in practice this is true only for AVALIABE.
        return status == ConnectionStatus.AVALIABE || status == ConnectionStatus.BUSY;
    }

    @Override
    public CommandResponse sendCommand(String command, Map arguments, int sessionId, long timeout)
    {
        //no modo de proximidade, verifica se o wifi do equipamento esta por perto.
        if (getDevice().getConnectionMode() == KeyDevice.AccessMode.PROXIMITY)
        {
            // Blocks for up to 5000 ms while Wi-Fi scan results are polled.
            if (!WifiScanner.forContext(getContext()).isDeviceNearby(getDevice(), 5000))
            {
                Log.w("INetDevCommInterface", "Não foi possivel determinar a proximidade do equipamento.");
                return new CommandResponse(false, ResultCodes.CODE_TIMEOUT, "Não foi possível verificar se você está próximo ao aparelho (Internet).");
            }
        }

        RemoteServices remote = new RemoteServices(context);
        // The request is addressed by the device's condominium id and sid and carries the session
        // id.
        RemoteResponse response = remote.sendDoorAction(getDevice().getCondominioId(), getDevice().getSid(), command, arguments, sessionId);

        if (response.isSuccess())
        {
            try
            {
                JsonWrapper json = new JsonWrapper(response.body);
                if (!RemoteServices.isErrorResponse(json))
                {
                    CommandResponse res;

                    // A "reply" object supplies success, code and message; without one, any
                    // non-error body counts as success with code "A00" and the raw body as
                    // message.
                    if (json.has("reply"))
                    {
                        JsonWrapper reply = json.getObject("reply");
                        res = new CommandResponse(reply.getBoolean("success"), reply.getString("code"), reply.getString("message"));
                    } else
                    {
                        res = new CommandResponse(true, "A00", response.body);
                    }

                    return res;
                }
            }
            catch(Exception ex)
            {
                Log.e("INetDevCommInterface", "Falha na comunicação pela Internet.", ex);
            }
        }
        // null means the request failed, the body was an error response, or parsing threw.
        return null;
    }
}
