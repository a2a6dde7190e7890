package signin.internal;

import android.os.IInterface;

/**
 * Receives the sign-in response carried by transaction code 8 of SignInCallbacksStub.
 */
public interface SignInCallbacks extends IInterface {
    void onResult(SignInResponse signInResponse);
}
