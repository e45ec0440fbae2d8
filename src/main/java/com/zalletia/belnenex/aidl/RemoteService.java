package com.zalletia.belnenex.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The web server service's interface, in the form the aidl tool generates: start and stop the
 * server, and ask whether it runs and on which port.
 */
public interface RemoteService extends IInterface {

	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements RemoteService {
		private static final String DESCRIPTOR = "com.zalletia.belnenex.aidl.RemoteService";
		static final int TRANSACTION_startServer = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_stopServer = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_isServerRunning = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_getServerPort = IBinder.FIRST_CALL_TRANSACTION + 3;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/** The local object when the binder is in this process, otherwise a proxy. */
		public static RemoteService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof RemoteService) {
				return (RemoteService) iin;
			}
			return new Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			if (code < TRANSACTION_startServer || code > TRANSACTION_getServerPort) {
				return super.onTransact(code, data, reply, flags);
			}
			data.enforceInterface(DESCRIPTOR);
			int result = 0;
			switch (code) {
			case TRANSACTION_startServer:
				startServer(data.readString());
				break;
			case TRANSACTION_stopServer:
				stopServer();
				break;
			case TRANSACTION_isServerRunning:
				result = isServerRunning() ? 1 : 0;
				break;
			default:
				result = getServerPort();
			}
			reply.writeNoException();
			reply.writeInt(result);
			return true;
		}

		private static class Proxy implements RemoteService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			/** Sends one call and returns the int the service answered. */
			private int call(int code, String arg) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(arg);
					mRemote.transact(code, data, reply, 0);
					reply.readException();
					return reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void startServer(String path) throws RemoteException {
				call(TRANSACTION_startServer, path);
			}

			@Override
			public void stopServer() throws RemoteException {
				call(TRANSACTION_stopServer, null);
			}

			@Override
			public boolean isServerRunning() throws RemoteException {
				return call(TRANSACTION_isServerRunning, null) != 0;
			}

			@Override
			public int getServerPort() throws RemoteException {
				return call(TRANSACTION_getServerPort, null);
			}
		}
	}

	/** What the service implements and returns from onBind. */
	public static abstract class SharingCallback extends Stub {
	}

	void startServer(String path) throws RemoteException;

	void stopServer() throws RemoteException;

	boolean isServerRunning() throws RemoteException;

	int getServerPort() throws RemoteException;
}
