/*
 * Defines the callback contract through which boost progress is pushed to a client: a start
 * signal, a per-process-name notification and a finish call carrying an int result. The layout
 * matches IBoostApi. A client implements the callbacks by extending Stub, and its binder travels
 * through IBoostApi.setBoostListener. The receiving side wraps that binder in a Proxy, which turns
 * each callback into a Parcel transaction back to the client. The Stub's onTransact then reads the
 * arguments in the order the Proxy wrote them and invokes the matching method on the client
 * object.
 */
package com.alterel.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBoostListener extends IInterface {
	
	void onBoostStart() throws RemoteException;
	void onBoosting(String processName)throws RemoteException;
	void onBoostFinished(int result)throws RemoteException;
	/**
     * Local-side IPC implementation stub class.
     */
	static abstract class Stub extends Binder implements IBoostListener {
        /**
         * The token written by every Proxy call and checked by onTransact; both processes must use
         * the same string.
         */
        private static final String DESCRIPTOR = "com.alterel.api.IBoostListener";

        /** 
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface return it
            // directly to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IBoostListener interface, 
         * generating a proxy if needed.
         */
        public static IBoostListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A local hit avoids IPC entirely, so the callbacks run directly on the caller's
            // thread; a remote binder gets a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IBoostListener))) {
                return ((IBoostListener) iin);
            }
            return new IBoostListener.Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Descriptor queries are answered without checking an interface token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onBoostStart: {
                    // onBoostStart carries no arguments, so only the token is consumed before the
                    // call.
                    data.enforceInterface(DESCRIPTOR);
                    this
                            .onBoostStart();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onBoosting: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    // The string is read right after the token, matching the Proxy's write order;
                    // a null written by the Proxy reads back as null.
                    _arg0 = data.readString();
                    this
                            .onBoosting(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onBoostFinished: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    // Reads the single int that Proxy.onBoostFinished wrote after the token.
                    _arg0 = data.readInt();
                    this
                            .onBoostFinished(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes outside the three callbacks get Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Holds the remote binder; asBinder returns it, so the same listener can be written into
         * another Parcel with writeStrongBinder.
         */
        private static class Proxy implements IBoostListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void onBoostStart()throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes the transaction two-way, so the calling thread blocks until the
                    // listener's onTransact returns and writes its reply.
                    mRemote
                            .transact(Stub.TRANSACTION_onBoostStart, _data, _reply,
                                    0);
                    // Rethrows an exception that the listener side reported through the reply
                    // Parcel.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onBoosting(String processName)throws RemoteException {
            	Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Must be written after the token and before transact, in the position that
                    // onTransact reads it.
                    _data.writeString(processName);
                    mRemote
                            .transact(Stub.TRANSACTION_onBoosting, _data, _reply,0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onBoostFinished(int result)throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(result);
                    mRemote.transact(Stub.TRANSACTION_onBoostFinished, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Both Parcels go back to the pool whether or not the transaction or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Codes count up from FIRST_CALL_TRANSACTION; reordering them breaks any peer that still
         * uses the old numbering.
         */
        static final int TRANSACTION_onBoostStart = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onBoosting = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onBoostFinished = (IBinder.FIRST_CALL_TRANSACTION + 2);
    }
}
