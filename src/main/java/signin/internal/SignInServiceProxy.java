/*
 * Client proxy for the sign-in service. signIn writes the request and then the callbacks into the
 * parcel from zaa(), and passes it with transaction code 12 to zac.
 */
package signin.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.base.zaa;
import com.google.android.gms.internal.base.zac;

public final class SignInServiceProxy extends zaa {
    SignInServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.signin.internal.ISignInService");
    }

    public final void signIn(SignInRequest signInRequest, SignInCallbacks callbacks) throws RemoteException {
        Parcel parcel = zaa();
        zac.zad(parcel, signInRequest);
        zac.zae(parcel, callbacks);
        zac(12, parcel);
    }
}
