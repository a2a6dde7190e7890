package signin.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import y2.a_2;
import y2.c_2;

/**
 * Client proxy for the ISignInService descriptor.
 */
public final class SignInServiceProxy extends a_2 {
    SignInServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.signin.internal.ISignInService");
    }

    public final void signIn(SignInStatusResult signInRequest, SignInCallbacks callbacks) throws RemoteException {
        Parcel parcel = a();
        c_2.c(parcel, signInRequest);
        c_2.d(parcel, callbacks);
        // Transaction 12 carries the request, then the callbacks binder. The service must read
        // them in the same order.
        b(12, parcel);
    }
}
