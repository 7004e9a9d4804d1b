package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxy implements IInterface {
    private final String descriptor;
    private final IBinder remote;

    protected RemoteProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    /**
     * The interface token goes first so that the stub's enforceInterface can match it against its
     * descriptor.
     */
    protected final Parcel newRequestParcel() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(this.descriptor);
        return data;
    }

    /**
     * data is always recycled here. The returned reply belongs to the caller, who must recycle it.
     * On an exception the reply is recycled before the rethrow.
     */
    protected final Parcel transactAndRead(int txnCode, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            // Flag 0 makes a blocking call that waits for the reply. readException then rethrows
            // any exception the remote side wrote.
            this.remote.transact(txnCode, data, reply, 0);
            reply.readException();
            return reply;
        } catch (RuntimeException | RemoteException err) {
            reply.recycle();
            throw err;
        } finally {
            data.recycle();
        }
    }
}
