/*
 * Binder interface for one call, onResult. Stub runs in the receiving process and Proxy in the
 * sending one. Both use the same parcel layout: an int result code, an int flag of 1 or 0, and
 * then the Bundle only when the flag is 1. asInterface returns the Stub directly when it lives in
 * the same process, so the call then skips parcelling.
 */
package app.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.remote.RemoteProxy;

/**
 * Binder interface through which a parcelled RemoteResultReceiver hands a result back to the
 * process that created it.
 */
public interface ResultCallback extends IInterface {
    String DESCRIPTOR = "app.ipc.ResultCallback";
    /**
     * Codes from FIRST_CALL_TRANSACTION upward are the ones left to applications.
     */
    int TRANSACTION_ON_RESULT = IBinder.FIRST_CALL_TRANSACTION;

    void onResult(int resultCode, Bundle resultData) throws RemoteException;

    /**
     * Receiving side: unpacks each call and passes it to onResult.
     */
    abstract class Stub extends Binder implements ResultCallback {
        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface find this object in its own
            // process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object itself when the binder lives in this process, a proxy otherwise.
         */
        public static ResultCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ResultCallback) {
                return (ResultCallback) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Other codes go to Binder's default handling.
            if (code != TRANSACTION_ON_RESULT) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws unless the parcel starts with the DESCRIPTOR token.
            data.enforceInterface(DESCRIPTOR);
            int resultCode = data.readInt();
            Bundle resultData = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
            onResult(resultCode, resultData);
            // reply is null for one-way calls, which expect no answer.
            if (reply != null) {
                reply.writeNoException();
            }
            return true;
        }
    }

    /**
     * Sending side for a binder of another process.
     */
    class Proxy extends RemoteProxy implements ResultCallback {
        Proxy(IBinder binder) {
            super(binder, DESCRIPTOR);
        }

        @Override
        public void onResult(int resultCode, Bundle resultData) throws RemoteException {
            Parcel request = createRequestParcel();
            request.writeInt(resultCode);
            if (resultData != null) {
                request.writeInt(1);
                resultData.writeToParcel(request, 0);
            } else {
                request.writeInt(0);
            }
            // The reply holds only the no-exception marker, so it is recycled unread.
            transactAndRead(TRANSACTION_ON_RESULT, request).recycle();
        }
    }
}
