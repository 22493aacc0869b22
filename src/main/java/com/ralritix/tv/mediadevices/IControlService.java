package com.ralritix.tv.mediadevices;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The remote interface for the control service.
 */
public interface IControlService extends IInterface {
    /**
     * Connects a listener to the service and returns the client used to send requests.
     * 
     * @param listener
     *            The interface to receive device event and data.
     * @return A {@link IControlClient} which will route any request to the associated controller.
     */
    public IControlClient connect(IControlListener listener) throws android.os.RemoteException;

    /*
     * Local-side IPC implementation stub class. You should implement all the interfaces in this class.
     */
    public static abstract class Stub extends Binder implements IControlService {
        /**
         * Must equal the token that Proxy writes with writeInterfaceToken. enforceInterface on the
         * receiving side rejects any transaction carrying a different string.
         */
        private static final String DESCRIPTOR = "com.ralritix.tv.mediadevices.IControlService";

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface finds it, and callers
            // in the same process get it back from asInterface.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an {@link IControlService} interface, generating a proxy if needed.
         */
        public static IControlService asInterface(IBinder obj) {
            // A null binder maps to a null service rather than a proxy around nothing.
            if (obj == null)
                return null;

            // Inside the same process the binder is this Stub itself, so calls go straight to
            // connect() with no parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof IControlService))
                return (IControlService) iin;

            // return the wrapped interface, for cross-process access.
            return new Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the framework's descriptor query without touching connect().
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_connect: {
                    // Throws if the caller wrote a different interface token.
                    data.enforceInterface(DESCRIPTOR);
                    IControlListener _arg0 = IControlListener.Stub.asInterface(data.readStrongBinder());
                    IControlClient _result = this.connect(_arg0);

                    // Must be written before the result, because the Proxy calls readException()
                    // before it reads the binder.
                    reply.writeNoException();
                    // A null client goes over as a null binder, and the Proxy's asInterface turns
                    // it back into null.
                    reply.writeStrongBinder((((_result != null)) ? (_result.asBinder()) : (null)));
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Both sides use this code. Further methods would take FIRST_CALL_TRANSACTION + 1 and
         * upward.
         */
        static final int TRANSACTION_connect = (IBinder.FIRST_CALL_TRANSACTION + 0);

        private static class Proxy implements IControlService {

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public IControlClient connect(IControlListener listener) throws RemoteException {
                final IControlClient result;
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((listener != null ? (listener.asBinder()) : (null)));
                    // Flags 0 makes this a blocking two-way call that waits for the reply.
                    mRemote.transact(Stub.TRANSACTION_connect, data, reply, 0);
                    // Rethrows any exception the remote side recorded with writeNoException's
                    // counterparts.
                    reply.readException();
                    result = IControlClient.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    // Runs in the finally block, so both parcels are returned to the pool even
                    // when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            private IBinder mRemote;
        }
    }

}
