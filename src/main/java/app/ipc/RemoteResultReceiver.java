/*
 * Wraps a result callback so it can cross processes inside a parcel. The writing side creates a
 * binder stub once and reuses it. That stub's onResult runs onReceiveResult, either through the
 * handler or directly. The reading side, built by CREATOR, holds a proxy to that remote stub
 * instead.
 */
package app.ipc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

public class RemoteResultReceiver implements Parcelable {

    final Handler handler;
    final boolean ignoreCallbacks;
    ResultCallback remoteCallback;

    public static final Creator<RemoteResultReceiver> CREATOR = new Creator<RemoteResultReceiver>() {
        @Override
        public RemoteResultReceiver createFromParcel(Parcel in) {
            return new RemoteResultReceiver(in);
        }

        @Override
        public RemoteResultReceiver[] newArray(int size) {
            return new RemoteResultReceiver[size];
        }
    };

    /**
     * Hook for subclasses, called with each result that the stub receives.
     */
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Does nothing by default.
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The lock makes concurrent writes share one stub, so every parcel of this object carries
        // the same binder.
        synchronized (this) {
            if (remoteCallback == null) {
                remoteCallback = new ReceiverStub();
            }

            out.writeStrongBinder(remoteCallback.asBinder());
        }
    }

    RemoteResultReceiver(Parcel parcel) {
        this.ignoreCallbacks = false;
        this.handler = null;
        // The parcel holds only the binder that writeToParcel wrote, so this reads that one value
        // back as a proxy.
        this.remoteCallback = ResultCallback.Stub.asInterface(parcel.readStrongBinder());
    }

    class ReceiverStub extends ResultCallback.Stub {
        @Override
        public void onResult(int resultCode, Bundle resultData) {
            if (handler != null) {
                handler.post(new ResultDispatcher(resultCode, resultData));
            } else {
                RemoteResultReceiver.this.onReceiveResult(resultCode, resultData);
            }
        }
    }

    class ResultDispatcher implements Runnable {
        final int resultCode;
        final Bundle resultData;

        ResultDispatcher(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        @Override
        public void run() {
            RemoteResultReceiver.this.onReceiveResult(resultCode, resultData);
        }
    }
}
