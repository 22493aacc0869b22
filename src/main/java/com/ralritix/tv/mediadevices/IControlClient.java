/*
 * Defines the Binder interface a client uses to send requests to its connected controller. Stub is
 * the receiving side: onTransact matches each transaction code, unpacks the arguments, calls the
 * abstract method and writes a no-exception marker followed by any result. Proxy is the calling
 * side: it writes the interface token and arguments into pooled Parcels, blocks in transact until
 * the reply arrives, checks the exception marker, then reads the result. Both sides must agree on
 * the codes and on the exact order of every write and read.
 */
package com.ralritix.tv.mediadevices;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The remote interface a client uses to send requests to its connected controller; returned by
 * {@link IControlService#connect}.
 */
public interface IControlClient extends IInterface {
    /**
     * The URI crosses as one string, and the proxy waits for the reply, so the call returns only
     * after the remote side has finished.
     */
    public void setSourceURI(String uri) throws RemoteException;

    /**
     * Either argument may be null, and so may the result. ActionEvent, Request and Reply must each
     * read back exactly what their writeToParcel wrote, or the fields that follow are misread.
     */
    public Reply doAction(ActionEvent action, Request request) throws RemoteException;

    /**
     * The boolean crosses as an int, and the proxy treats any non-zero value as true.
     */
    public boolean setChannel(int major, int minor) throws RemoteException;

    public String getCurrentGroupId() throws RemoteException;

    public void teardown() throws RemoteException;

    /*
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IControlClient {
        /**
         * The proxy writes this token at the start of every call, and enforceInterface checks it.
         * It is also the key that queryLocalInterface looks up, so both processes must use the
         * same string.
         */
        private static final String DESCRIPTOR = "com.ralritix.tv.mediadevices.IControlClient";

        /**
         * Codes are numbered from FIRST_CALL_TRANSACTION in declaration order. Adding or
         * reordering a method shifts them, and an older peer would then dispatch calls to the
         * wrong method.
         */
        static final int TRANSACTION_setSourceURI = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_doAction = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_setChannel = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getCurrentGroupId = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_teardown = (IBinder.FIRST_CALL_TRANSACTION + 4);

        public Stub() {
            // Registering this object under DESCRIPTOR lets asInterface in the same process get
            // the Stub itself and skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an {@link IControlClient} interface, generating a proxy if needed.
         */
        public static IControlClient asInterface(IBinder obj) {
            if (obj == null)
                return null;
            // A binder in the same process returns this Stub, which is then called directly. A
            // remote binder returns null here and gets wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof IControlClient))
                return (IControlClient) iin;
            return new Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Parcelable arguments and results go over as a 0/1 presence flag followed by the object.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // This framework query is answered without enforceInterface, because the caller is
                // asking which descriptor this object has.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_setSourceURI: {
                    // enforceInterface consumes the token the proxy wrote first and throws
                    // SecurityException if it is a different descriptor.
                    data.enforceInterface(DESCRIPTOR);
                    this.setSourceURI(data.readString());
                    // The marker must come before any result, because the proxy calls
                    // readException before it reads the value.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_doAction: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads follow the proxy's write order: the action's flag and object first,
                    // then the request's.
                    ActionEvent _arg0 = (0 != data.readInt()) ? ActionEvent.CREATOR.createFromParcel(data) : null;
                    Request _arg1 = (0 != data.readInt()) ? Request.CREATOR.createFromParcel(data) : null;
                    Reply _result = this.doAction(_arg0, _arg1);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_setChannel: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    boolean _result = this.setChannel(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getCurrentGroupId: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getCurrentGroupId();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_teardown: {
                    data.enforceInterface(DESCRIPTOR);
                    this.teardown();
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not listed here, for example from a newer peer, go to Binder.onTransact.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IControlClient {
            /**
             * The remote binder that every call goes through. asBinder hands it out instead of the
             * proxy.
             */
            private IBinder mRemote;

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
            public void setSourceURI(String uri) throws RemoteException {
                // Both Parcels come from the pool and are recycled in finally, even when transact
                // or readException throws.
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(uri);
                    mRemote.transact(Stub.TRANSACTION_setSourceURI, data, reply, 0);
                    // This rethrows any exception the remote side recorded with writeException.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Reply doAction(ActionEvent action, Request request) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (action != null) {
                        data.writeInt(1);
                        action.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (request != null) {
                        data.writeInt(1);
                        request.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_doAction, data, reply, 0);
                    reply.readException();
                    // Mirrors the Stub, which writes 1 and then the object, or a single 0 for a
                    // null result.
                    return (0 != reply.readInt()) ? Reply.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean setChannel(int major, int minor) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(major);
                    data.writeInt(minor);
                    mRemote.transact(Stub.TRANSACTION_setChannel, data, reply, 0);
                    reply.readException();
                    return 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getCurrentGroupId() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCurrentGroupId, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void teardown() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_teardown, data, reply, 0);
                    // teardown returns nothing but is still synchronous, so a remote failure is
                    // reported to the caller.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
