/*
 * Defines the one-method Binder contract a service uses to push a status code and an optional
 * StatusBarNotification back to a registered listener. Stub decodes the call into
 * onNotificationUpdate, Proxy encodes it, and asInterface picks a local object or a Proxy, as in
 * the service interface.
 */
package com.elvodex.android.services;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.service.notification.StatusBarNotification;

public interface IRemoteMediaServiceCallback extends android.os.IInterface {
    void onNotificationUpdate(int status, android.service.notification.StatusBarNotification info) throws android.os.RemoteException;

    abstract class Stub extends android.os.Binder implements com.elvodex.android.services.IRemoteMediaServiceCallback {
        private static final String DESCRIPTOR = "com.elvodex.android.services.IRemoteMediaServiceCallback";
        /**
         * The only transaction code. Both ends must use the same number and the same descriptor.
         */
        static final int TRANSACTION_onNotificationUpdate = 1;

        public Stub() {
            // Registering under the descriptor lets asInterface return this object directly inside
            // the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IRemoteMediaServiceCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IRemoteMediaServiceCallback))) {
                return ((IRemoteMediaServiceCallback) iin);
            }
            return new Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onNotificationUpdate: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    // Arguments are read in the order the proxy writes them: the status int, then
                    // a presence marker, then the notification if the marker is nonzero.
                    _arg0 = data.readInt();
                    StatusBarNotification _arg1;
                    if ((0 != data.readInt())) {
                        _arg1 = StatusBarNotification.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }
                    this.onNotificationUpdate(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Calls use flags 0, so the sender blocks until the listener's onNotificationUpdate has
         * returned or thrown.
         */
        private static class Proxy implements IRemoteMediaServiceCallback {
            private IBinder mRemote;

            Proxy(android.os.IBinder remote) {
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
            public void onNotificationUpdate(int status, StatusBarNotification info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The status goes first, followed by a 1/0 marker for the nullable
                    // notification.
                    _data.writeInt(status);
                    if ((info != null)) {
                        _data.writeInt(1);
                        info.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onNotificationUpdate, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
