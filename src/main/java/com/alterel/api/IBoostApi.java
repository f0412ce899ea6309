/*
 * Declares a Binder IPC contract with two calls: start a boost for a list of strings, and register
 * a listener that receives progress. Stub runs on the receiving side, reading each transaction's
 * arguments from a Parcel and dispatching them to the implementing subclass. Proxy runs on the
 * calling side and packs each call into a Parcel sent through the remote IBinder. asInterface
 * picks between the local object and a new Proxy. Both sides must agree on the descriptor and on
 * the transaction codes.
 */
package com.alterel.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IBoostApi extends IInterface {
	void startBoost(List<String> pn) throws RemoteException;
	void setBoostListener(IBoostListener boostListener) throws RemoteException;

	/**
	 * Local-side IPC implementation stub class.
	 */
	static abstract class Stub extends Binder implements IBoostApi {
		/**
		 * Interface token that each Proxy call writes first and onTransact checks with
		 * enforceInterface; both peers must use the same value.
		 */
		private static final String DESCRIPTOR = "com.alterel.api.IBoostApi";

		/**
		 * Construct the stub at attach it to the interface.
		 */
		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IBoostApi interface,
		 * generating a proxy if needed.
		 */
		public static IBoostApi asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// queryLocalInterface finds the attached object only when the binder lives in this
			// process, so same-process callers skip marshalling; any other binder is wrapped in a
			// Proxy.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IBoostApi))) {
				return ((IBoostApi)iin);
			}
			return new IBoostApi.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			// Answers descriptor queries without an interface-token check.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_startBoost: {
				// The token is read before the string list because Proxy.startBoost writes them in
				// that order; the read order must mirror the write order.
				data.enforceInterface(DESCRIPTOR);
				List<String> pns = data.createStringArrayList();
				this.startBoost(pns);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setBoostListener: {
				data.enforceInterface(DESCRIPTOR);
				IBoostListener _arg0;
				// The listener arrives as a raw binder; a listener from another process becomes a
				// Proxy, and a null binder becomes null.
				_arg0 = IBoostListener.Stub.asInterface(data.readStrongBinder());
				this.setBoostListener(_arg0);
				reply.writeNoException();
				return true;
			}
			}
			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IBoostApi {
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
			public void startBoost(List<String> pn) throws RemoteException {
				// Parcels come from a shared pool, so the finally block recycles both even when
				// transact or readException throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStringList(pn);
					this.mRemote.transact(Stub.TRANSACTION_startBoost, _data, _reply, 0);
					// Rethrows any exception the remote side reported in the reply.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			
			@Override
			public void setBoostListener(IBoostListener boostListener) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null listener is sent as a null binder, which the Stub turns back into
					// null.
					_data.writeStrongBinder((boostListener != null ? boostListener.asBinder() : null));
					this.mRemote.transact(Stub.TRANSACTION_setBoostListener, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
		
		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION and must match on both sides.
		 */
		static final int TRANSACTION_startBoost = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_setBoostListener = (IBinder.FIRST_CALL_TRANSACTION + 1);
	}
}
