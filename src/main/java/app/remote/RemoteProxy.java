/*
 * Base for binder client proxies: it stamps each request with the interface descriptor and runs a
 * synchronous transaction that rethrows any exception the remote side wrote into the reply.
 */
package app.remote;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteProxy implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    protected RemoteProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    protected final Parcel createRequestParcel() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(this.descriptor);
        return parcel;
    }

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }

    /**
     * The request is recycled in every case, so callers must not touch it afterwards; on success
     * the caller owns the returned reply and must recycle it after reading.
     */
    protected final Parcel transactAndRead(int method, Parcel request_parcel) throws RemoteException {
        Parcel reply_parcel = Parcel.obtain();
        try {
            this.binder.transact(method, request_parcel, reply_parcel, 0);
            reply_parcel.readException();
            return reply_parcel;
        } catch (RuntimeException e) {
            reply_parcel.recycle();
            throw e;
        } finally {
            request_parcel.recycle();
        }
    }
}
