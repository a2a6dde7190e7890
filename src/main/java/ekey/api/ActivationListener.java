package ekey.api;

import app.model.Condomino;

/**
 * Progress and outcome of RemoteServices.activate. onFinish comes before onResult or onError.
 */
public interface ActivationListener {
    void onStart();

    void onFinish();

    void onError(String message);

    void onResult(Condomino condomino);
}
