package wifi.p2p;

import android.content.Context;

import ekey.device.KeyDevice;
import app.model.CoreDataSource;

/*
    Classe Simplificada para a obter a lista de equipamentos/sids
 */
public class WifiDeviceClient extends WifiDeviceComm {
    private CoreDataSource dataSource;

    /**
     * No device is passed, so no background fetch starts. The object only serves sid queries.
     */
    public WifiDeviceClient(CoreDataSource dataSource, Context context, String host, int port) {
        super(context, KeyDevice.InterfaceType.INTRANET, null, host, port, 0);
        this.dataSource = dataSource;
    }

    @Override
    public String getDisplayText(int padding) {
        return "fi";
    }

    /**
     * Connects and exchanges on the caller's thread, so it blocks. Context and dataSource are null
     * here.
     */
    public static int[] querySids(String host, int port) {
        WifiDeviceClient client = new WifiDeviceClient(null, null, host, port);
        return client.fetchSids();
    }

}
