/*
 * Defines the Binder interface through which the control service reports events to a connected
 * client. Proxy sends every event with FLAG_ONEWAY and no reply Parcel, so the service's thread is
 * never held up by the client and learns nothing of exceptions thrown there. Stub decodes each
 * transaction code and calls the matching abstract method without writing a reply. The four string
 * events share sendString, while the disconnect reason and the state bundle cross as a presence
 * flag followed by the object.
 */
package com.ralritix.tv.mediadevices;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The remote interface through which the control service reports group, source and controller
 * events to a connected client. The calls are one-way: the service does not wait for the client.
 */
public interface IControlListener extends IInterface {
    public void onGroupConnected(String groupId) throws RemoteException;

    /**
     * reason may be null. It crosses as a 0 flag, or as 1 followed by the object.
     */
    public void onGroupDisconnected(DeviceDisconnectReason reason) throws RemoteException;

    public void onSourceUnavailable(String uri) throws RemoteException;

    public void onNewSource(String uri) throws RemoteException;

    public void onVideoSwitched(String uri) throws RemoteException;

    /**
     * bundle may be null and crosses the same way as the disconnect reason.
     */
    public void onControllerStateChanged(StateBundle bundle) throws RemoteException;

    /*
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IControlListener {
        /**
         * Written as the token of every event and checked by enforceInterface on arrival. It is
         * also the queryLocalInterface key.
         */
        private static final String DESCRIPTOR = "com.ralritix.tv.mediadevices.IControlListener";

        /**
         * Numbered in declaration order, so the service and client must share the same method
         * list, or events land in the wrong callback.
         */
        static final int TRANSACTION_onGroupConnected = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onGroupDisconnected = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onSourceUnavailable = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onNewSource = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_onVideoSwitched = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_onControllerStateChanged = (IBinder.FIRST_CALL_TRANSACTION + 5);

        public Stub() {
            // Lets asInterface return this object directly when the listener lives in the
            // service's own process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an {@link IControlListener} interface, generating a proxy if needed.
         */
        public static IControlListener asInterface(IBinder obj) {
            if (obj == null)
                return null;
            // In the same process the Stub is called directly, so FLAG_ONEWAY does not apply:
            // events run on the caller's thread, and their exceptions reach the caller.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof IControlListener))
                return (IControlListener) iin;
            return new Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onGroupConnected: {
                    data.enforceInterface(DESCRIPTOR);
                    // Nothing is written to reply, because the proxy sends these calls one-way and
                    // reads no answer.
                    this.onGroupConnected(data.readString());
                    return true;
                }
                case TRANSACTION_onGroupDisconnected: {
                    data.enforceInterface(DESCRIPTOR);
                    // The flag is read before the object, matching the order the proxy writes.
                    this.onGroupDisconnected((0 != data.readInt())
                            ? DeviceDisconnectReason.CREATOR.createFromParcel(data) : null);
                    return true;
                }
                case TRANSACTION_onSourceUnavailable: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onSourceUnavailable(data.readString());
                    return true;
                }
                case TRANSACTION_onNewSource: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onNewSource(data.readString());
                    return true;
                }
                case TRANSACTION_onVideoSwitched: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onVideoSwitched(data.readString());
                    return true;
                }
                case TRANSACTION_onControllerStateChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onControllerStateChanged((0 != data.readInt())
                            ? StateBundle.CREATOR.createFromParcel(data) : null);
                    return true;
                }
            }
            // Unknown codes go to Binder.onTransact.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IControlListener {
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

            /**
             * Shared by the four events whose only argument is a string. A null value is passed
             * through writeString, and the Stub reads it back with readString.
             */
            private void sendString(int code, String value) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(value);
                    // A null reply together with FLAG_ONEWAY makes transact return without waiting
                    // for the client's method to run.
                    mRemote.transact(code, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Only one Parcel is needed, and it is recycled even if transact throws.
                    data.recycle();
                }
            }

            @Override
            public void onGroupConnected(String groupId) throws RemoteException {
                sendString(Stub.TRANSACTION_onGroupConnected, groupId);
            }

            @Override
            public void onGroupDisconnected(DeviceDisconnectReason reason) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (reason != null) {
                        data.writeInt(1);
                        reason.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Same one-way send as sendString, with the flagged Parcelable in place of the
                    // string.
                    mRemote.transact(Stub.TRANSACTION_onGroupDisconnected, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onSourceUnavailable(String uri) throws RemoteException {
                sendString(Stub.TRANSACTION_onSourceUnavailable, uri);
            }

            @Override
            public void onNewSource(String uri) throws RemoteException {
                sendString(Stub.TRANSACTION_onNewSource, uri);
            }

            @Override
            public void onVideoSwitched(String uri) throws RemoteException {
                sendString(Stub.TRANSACTION_onVideoSwitched, uri);
            }

            @Override
            public void onControllerStateChanged(StateBundle bundle) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // One-way like the other events, so the service does not wait for the client
                    // to handle the state change.
                    mRemote.transact(Stub.TRANSACTION_onControllerStateChanged, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
