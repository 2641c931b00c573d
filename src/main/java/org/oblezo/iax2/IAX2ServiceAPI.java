/*
 * Binder contract with two calls, dial and hangup. On the client side, Proxy writes the interface
 * token, plus the number for dial only, into a Parcel and transacts with the call's code. On the
 * engine side, onTransact checks the token, reads the same fields in the same order and calls its
 * own method. Codes and parcel layout must stay the same on both sides.
 */
package org.oblezo.iax2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The IAX2 engine's bound interface, in the form the AIDL tool gives: the engine implements
 * {@link Stub}, clients wrap the binder they are handed with {@link Stub#asInterface}.
 */
public interface IAX2ServiceAPI extends IInterface {

	void dial(String number) throws RemoteException;

	void hangup() throws RemoteException;

	abstract class Stub extends Binder implements IAX2ServiceAPI {
		private static final String DESCRIPTOR = "org.oblezo.iax2.IAX2ServiceAPI";
		/**
		 * dial takes the first code open to apps and hangup the one after it.
		 */
		static final int TRANSACTION_dial = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_hangup = IBinder.FIRST_CALL_TRANSACTION + 1;

		public Stub() {
			// Registering under DESCRIPTOR lets queryLocalInterface return this object in its own
			// process, so asInterface skips the proxy there.
			attachInterface(this, DESCRIPTOR);
		}

		/** The local object itself when in the same process, else a proxy that transacts. */
		public static IAX2ServiceAPI asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IAX2ServiceAPI) {
				return (IAX2ServiceAPI) local;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case TRANSACTION_dial:
					// A parcel whose token is not DESCRIPTOR fails here with an exception before
					// the number is read.
					data.enforceInterface(DESCRIPTOR);
					dial(data.readString());
					reply.writeNoException();
					return true;
				case TRANSACTION_hangup:
					data.enforceInterface(DESCRIPTOR);
					hangup();
					reply.writeNoException();
					return true;
				default:
					return super.onTransact(code, data, reply, flags);
			}
		}

		private static class Proxy implements IAX2ServiceAPI {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void dial(String number) throws RemoteException {
				call(TRANSACTION_dial, number);
			}

			@Override
			public void hangup() throws RemoteException {
				call(TRANSACTION_hangup, null);
			}

			private void call(int code, String arg) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Only dial carries a string; this must match what onTransact reads for each
					// code.
					if (code == TRANSACTION_dial) {
						data.writeString(arg);
					}
					remote.transact(code, data, reply, 0);
					// Rethrows an exception written by the engine side; after writeNoException it
					// returns normally.
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
