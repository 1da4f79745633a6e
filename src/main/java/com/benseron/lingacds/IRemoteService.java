/*
 * The contract with the customer display app (AIDL interface IRemoteService of
 * com.benseron.lingacds, bound as com.benseron.lingacds.RemoteService): Java of the shape that aidl
 * generates, with the calls that the POS clients make. Each request that has an answer carries an
 * IRemoteServiceInterface, through which the display app answers.
 */
package com.benseron.lingacds;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Each method maps to one transaction code in Stub. A client reaches an implementation through
 * Stub.asInterface, and an implementation extends Stub so that onTransact unpacks each call and
 * invokes the matching method.
 */
public interface IRemoteService extends IInterface {

    void onCheckStatus(String data, IRemoteServiceInterface callback) throws RemoteException;

    void connectCDS(String data, IRemoteServiceInterface callback) throws RemoteException;

    void shareData(String data, IRemoteServiceInterface callback) throws RemoteException;

    /**
     * Unlike the other ten methods, this one and updatePaymentDetails take no callback, so neither
     * side writes or reads a binder for them and the display app has no channel to answer them.
     */
    void updateOrders(String orders) throws RemoteException;

    void updatePaymentDetails(String paymentDetails) throws RemoteException;

    void openTipScreen(String data, IRemoteServiceInterface callback) throws RemoteException;

    void openReceiptScreen(String data, IRemoteServiceInterface callback) throws RemoteException;

    void openAddCustomerScreen(String data, IRemoteServiceInterface callback) throws RemoteException;

    void syncCdsAdvertisements(String data, IRemoteServiceInterface callback) throws RemoteException;

    void updateCdsAdvertisements(String data, IRemoteServiceInterface callback) throws RemoteException;

    void showCreditCardImage(String data, IRemoteServiceInterface callback) throws RemoteException;

    void hideCreditCardImage(String data, IRemoteServiceInterface callback) throws RemoteException;

    abstract class Stub extends Binder implements IRemoteService {
        /**
         * The Proxy writes this string as the interface token of every call, and onTransact checks
         * it with enforceInterface, so it must match the display app's copy exactly or the call is
         * rejected.
         */
        private static final String DESCRIPTOR = "com.benseron.lingacds.IRemoteService";
        /**
         * Codes run from FIRST_CALL_TRANSACTION upward in declaration order, so
         * hideCreditCardImage is FIRST_CALL_TRANSACTION + 11. Only the number crosses the binder,
         * so reordering or inserting a code breaks calls against a peer that uses the old
         * numbering.
         */
        static final int TRANSACTION_onCheckStatus = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_connectCDS = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_shareData = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_updateOrders = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_updatePaymentDetails = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_openTipScreen = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_openReceiptScreen = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_openAddCustomerScreen = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_syncCdsAdvertisements = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_updateCdsAdvertisements = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_showCreditCardImage = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_hideCreditCardImage = IBinder.FIRST_CALL_TRANSACTION + 11;

        /**
         * Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface find it
         * when client and service run in one process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder owned by a Stub in this process gives that Stub, so
         * calls run directly without parcels. Any other binder is wrapped in a new Proxy.
         */
        public static IRemoteService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IRemoteService) {
                return (IRemoteService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The platform's interface query is answered with DESCRIPTOR before the range check,
            // since its code lies outside the twelve call codes.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the twelve calls go to Binder.onTransact, which returns false for
            // codes it does not handle.
            if (code < TRANSACTION_onCheckStatus || code > TRANSACTION_hideCreditCardImage) {
                return super.onTransact(code, data, reply, flags);
            }
            // Reads mirror the Proxy's writes: the token, then the string, then a binder for
            // callback methods. enforceInterface must run first because the token sits at the
            // front of the parcel.
            data.enforceInterface(DESCRIPTOR);
            String arg = data.readString();
            if (code == TRANSACTION_updateOrders) {
                updateOrders(arg);
            } else if (code == TRANSACTION_updatePaymentDetails) {
                updatePaymentDetails(arg);
            } else {
                // A null binder, which the Proxy writes for a null callback, becomes a null
                // callback here, so implementations can receive null.
                IRemoteServiceInterface callback = IRemoteServiceInterface.Stub.asInterface(data.readStrongBinder());
                switch (code) {
                    case TRANSACTION_onCheckStatus: onCheckStatus(arg, callback); break;
                    case TRANSACTION_connectCDS: connectCDS(arg, callback); break;
                    case TRANSACTION_shareData: shareData(arg, callback); break;
                    case TRANSACTION_openTipScreen: openTipScreen(arg, callback); break;
                    case TRANSACTION_openReceiptScreen: openReceiptScreen(arg, callback); break;
                    case TRANSACTION_openAddCustomerScreen: openAddCustomerScreen(arg, callback); break;
                    case TRANSACTION_syncCdsAdvertisements: syncCdsAdvertisements(arg, callback); break;
                    case TRANSACTION_updateCdsAdvertisements: updateCdsAdvertisements(arg, callback); break;
                    case TRANSACTION_showCreditCardImage: showCreditCardImage(arg, callback); break;
                    // Only hideCreditCardImage reaches default, because the range check and the
                    // two branches above leave exactly this code.
                    default: hideCreditCardImage(arg, callback); break;
                }
            }
            // The reply is written only after the method returns. Because the Proxy transacts with
            // flags 0, the client thread waits until this point.
            reply.writeNoException();
            return true;
        }

        /**
         * Client side of the interface: every method funnels into call, and asBinder returns the
         * remote binder rather than this object.
         */
        private static class Proxy implements IRemoteService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * hasCallback decides whether a binder slot follows the string, and it must agree with
             * the branch in onTransact. A null callback still writes the slot, as a null binder,
             * so the layout stays fixed.
             */
            private void call(int code, String arg, IRemoteServiceInterface callback, boolean hasCallback) throws RemoteException {
                // Both parcels come from the platform pool and go back in the finally block, even
                // when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(arg);
                    if (hasCallback) {
                        data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    }
                    // Flags 0 make this a blocking call. If the display app's process has died,
                    // the failure surfaces here as a RemoteException (DeadObjectException).
                    remote.transact(code, data, reply, 0);
                    // Rethrows an exception the service wrote into the reply. After
                    // writeNoException it returns normally.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onCheckStatus(String data, IRemoteServiceInterface callback) throws RemoteException {
                call(TRANSACTION_onCheckStatus, data, callback, true);
            }

            @Override
            public void connectCDS(String data, IRemoteServiceInterface callback) throws RemoteException {
                call(TRANSACTION_connectCDS, data, callback, true);
            }

            @Override
            public void shareData(String data, IRemoteServiceInterface callback) throws RemoteException {
                call(TRANSACTION_shareData, data, callback, true);
            }

            @Override
            public void updateOrders(String orders) throws RemoteException {
                // Passing null and false leaves out the callback slot, matching the no-callback
                // branch of onTransact.
                call(TRANSACTION_updateOrders, orders, null, false);
            }

            @Override
            public void updatePaymentDetails(String paymentDetails) throws RemoteException {
                call(TRANSACTION_updatePaymentDetails, paymentDetails, null, false);
            }

            @Override
            public void openTipScreen(String data, IRemoteServiceInterface callback) throws RemoteException {
                call(TRANSACTION_openTipScreen, data, callback, true);
            }

            @Override
            public void openReceiptScreen(String data, IRemoteServiceInterface callback) throws RemoteException {
                call(TRANSACTION_openReceiptScreen, data, callback, true);
            }

            @Override
            public void openAddCustomerScreen(String data, IRemoteServiceInterface callback) throws RemoteException {
                call(TRANSACTION_openAddCustomerScreen, data, callback, true);
            }

            @Override
            public void syncCdsAdvertisements(String data, IRemoteServiceInterface callback) throws RemoteException {
                call(TRANSACTION_syncCdsAdvertisements, data, callback, true);
            }

            @Override
            public void updateCdsAdvertisements(String data, IRemoteServiceInterface callback) throws RemoteException {
                call(TRANSACTION_updateCdsAdvertisements, data, callback, true);
            }

            @Override
            public void showCreditCardImage(String data, IRemoteServiceInterface callback) throws RemoteException {
                call(TRANSACTION_showCreditCardImage, data, callback, true);
            }

            @Override
            public void hideCreditCardImage(String data, IRemoteServiceInterface callback) throws RemoteException {
                call(TRANSACTION_hideCreditCardImage, data, callback, true);
            }
        }
    }
}
