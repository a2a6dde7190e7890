package signin.internal;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import playservices.a_2;

import y2.b_2;
import y2.c_2;

/**
 * Binder stub for the ISignInCallbacks descriptor.
 */
public abstract class SignInCallbacksStub extends b_2 implements SignInCallbacks {
    public SignInCallbacksStub() {
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    @Override
    protected final boolean m(int code, Parcel data, Parcel reply, int flags) {
        switch (code) {
            case 3:
                a_2 account = (a_2) c_2.a(data, a_2.CREATOR);
                SignInResult signInResult2 = (SignInResult) c_2.a(data, SignInResult.CREATOR);
                c_2.b(data);
                break;
            case 4:
            case 6:
                Status status = (Status) c_2.a(data, Status.CREATOR);
                c_2.b(data);
                break;
            case 7:
                Status status2 = (Status) c_2.a(data, Status.CREATOR);
                GoogleSignInAccount googleSignInAccount = (GoogleSignInAccount) c_2.a(data, GoogleSignInAccount.CREATOR);
                c_2.b(data);
                break;
            case 8:
                ResolveAccountResponse resolveAccountResponse = (ResolveAccountResponse) c_2.a(data, ResolveAccountResponse.CREATOR);
                c_2.b(data);
                onResult(resolveAccountResponse);
                break;
            case 9:
                ConsentScopes consentScopes = (ConsentScopes) c_2.a(data, ConsentScopes.CREATOR);
                c_2.b(data);
                break;
            default:
                return false;
        }
        reply.writeNoException();
        return true;
    }
}
