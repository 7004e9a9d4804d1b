package ads.identifier;

import android.os.IBinder;
import android.os.IInterface;

import app.ipc.BinderStub;

public abstract class AdvertisingIdServiceStub extends BinderStub implements AdvertisingIdService {

    public AdvertisingIdServiceStub() {
        super("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    // Build AdvertisingIdService from given IBinder.
    public static AdvertisingIdService asInterface(IBinder iBinder) {
        IInterface queryLocalInterface;
        // A null binder yields a null service rather than a proxy.
        if (iBinder == null) {
            return null;
        }
        // In the same process the binder returns its local object for this descriptor, so calls
        // skip parceling. Otherwise a proxy is built.
        queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        if (queryLocalInterface instanceof AdvertisingIdService) {
            return (AdvertisingIdService)queryLocalInterface;
        }
        return new AdvertisingIdServiceProxy(iBinder);
    }
}
