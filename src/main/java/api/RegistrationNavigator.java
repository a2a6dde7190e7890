package api;

import android.app.Activity;

import app.remote.RemoteServer;
import app.web.BrowserLauncher;

/**
 * Opens the condominium server's registration page, where a resident asks for an account.
 */
public final class RegistrationNavigator {

    private RegistrationNavigator() {
    }

    public static void open(Activity activity) {
        BrowserLauncher.open(activity, RemoteServer.getServerUrl(activity) + "/publico/cadastro");
    }
}
