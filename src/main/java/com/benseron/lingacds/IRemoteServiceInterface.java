/*
 * The display app's answer channel (AIDL interface IRemoteServiceInterface of the customer display
 * app com.benseron.lingacds): Java of the shape that aidl generates. The POS clients pass one with
 * each request, and the display app answers through onResponse.
 */
package com.benseron.lingacds;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A POS client extends Stub to receive answers. The other side reaches that object through the
 * Proxy that asInterface builds around the binder.
 */
public interface IRemoteServiceInterface extends IInterface {

    void onResponse(String response) throws RemoteException;

    abstract class Stub extends Binder implements IRemoteServiceInterface {
        /**
         * Must equal the token the Proxy writes and onTransact enforces. It differs from
         * IRemoteService's descriptor, so a binder of one interface is rejected by the other.
         */
        private static final String DESCRIPTOR = "com.benseron.lingacds.IRemoteServiceInterface";
        static final int TRANSACTION_onResponse = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null, which is what IRemoteService.Stub.onTransact passes on when a client
         * sent no callback. A Stub in this process is returned as itself; any other binder gets a
         * Proxy.
         */
        public static IRemoteServiceInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IRemoteServiceInterface) {
                return (IRemoteServiceInterface) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Only the single onResponse code is handled here; every other code goes to
            // Binder.onTransact.
            if (code != TRANSACTION_onResponse) {
                return super.onTransact(code, data, reply, flags);
            }
            // The token check comes before the read because the Proxy writes the token first, then
            // the response string.
            data.enforceInterface(DESCRIPTOR);
            onResponse(data.readString());
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IRemoteServiceInterface {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onResponse(String response) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(response);
                    // Flags 0 make the call synchronous, so the sender blocks until the client's
                    // onResponse returns and the reply is written.
                    remote.transact(TRANSACTION_onResponse, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
