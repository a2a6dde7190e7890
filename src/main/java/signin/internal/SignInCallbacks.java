package signin.internal;

import android.os.IInterface;

/**
 * Receives the account response carried by transaction code 8 of SignInCallbacksStub.
 */
public interface SignInCallbacks extends IInterface {
    void onResult(ResolveAccountResponse resolveAccountResponse);
}
