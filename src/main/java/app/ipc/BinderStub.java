/*
 * Base for a local Binder service that registers itself under a descriptor, so queryLocalInterface
 * on this binder returns the object itself. onTransact passes framework codes to Binder and checks
 * the interface token on app codes. Anything still unhandled goes to onUnhandledTransact, which
 * subclasses override; its base form returns false.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderStub extends Binder implements IInterface {
    protected BinderStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    protected boolean onUnhandledTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return false;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean handled;
        // Codes above LAST_CALL_TRANSACTION are framework transactions
        if (code > 16777215) {
            handled = super.onTransact(code, data, reply, flags);
        } else {
            // Throws SecurityException when the caller's interface token does not match this
            // stub's descriptor.
            data.enforceInterface(getInterfaceDescriptor());
            // App codes always reach onUnhandledTransact after the token check passes.
            handled = false;
        }
        if (handled) {
            return true;
        }
        return onUnhandledTransact(code, data, reply, flags);
    }
}
