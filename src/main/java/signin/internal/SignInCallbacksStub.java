/*
 * Binder stub that receives sign-in callbacks. zaa switches on the transaction code, reads that
 * code's arguments from the parcel with zac helpers, then writes a no-exception reply. Only code 8
 * reaches a method, onResult, which subclasses implement. Codes 3, 4, 6, 7 and 9 read their
 * arguments and acknowledge without further use.
 */
package signin.internal;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import com.google.android.gms.common.ConnectionResult;

import com.google.android.gms.internal.base.zab;
import com.google.android.gms.internal.base.zac;

public abstract class SignInCallbacksStub extends zab implements SignInCallbacks {
    public SignInCallbacksStub() {
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    @Override
    protected final boolean zaa(int code, Parcel data, Parcel reply, int flags) {
        switch (code) {
            case 3:
                ConnectionResult connectionResult = (ConnectionResult) zac.zaa(data, ConnectionResult.CREATOR);
                SignInResult signInResult = (SignInResult) zac.zaa(data, SignInResult.CREATOR);
                zac.zab(data);
                break;
            case 4:
            case 6:
                Status status = (Status) zac.zaa(data, Status.CREATOR);
                zac.zab(data);
                break;
            case 7:
                Status signInStatus = (Status) zac.zaa(data, Status.CREATOR);
                GoogleSignInAccount googleSignInAccount = (GoogleSignInAccount) zac.zaa(data, GoogleSignInAccount.CREATOR);
                zac.zab(data);
                break;
            case 8:
                SignInResponse signInResponse = (SignInResponse) zac.zaa(data, SignInResponse.CREATOR);
                zac.zab(data);
                // onResult runs after the arguments are read and before the no-exception reply is
                // written.
                onResult(signInResponse);
                break;
            case 9:
                ConsentScopes consentScopes = (ConsentScopes) zac.zaa(data, ConsentScopes.CREATOR);
                zac.zab(data);
                break;
            // Unknown codes return false without writing any reply.
            default:
                return false;
        }
        reply.writeNoException();
        return true;
    }
}
