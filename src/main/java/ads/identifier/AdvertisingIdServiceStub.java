/*
 * Abstract server-side base for the advertising-ID interface, registered under the same descriptor
 * the proxy writes, plus a factory that turns an IBinder into an AdvertisingIdService.
 */
package ads.identifier;

import android.os.IBinder;
import android.os.IInterface;

import app.ipc.BinderStub;

public abstract class AdvertisingIdServiceStub extends BinderStub implements AdvertisingIdService {

    public AdvertisingIdServiceStub() {
        super("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    // Build AdvertisingIdService from given IBinder.
    public static AdvertisingIdService asInterface(IBinder binder) {
        IInterface local;
        if (binder == null) {
            return null;
        }
        local = binder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        // A binder in the same process returns its local object directly; any other binder is
        // wrapped in a new proxy that marshals each call.
        if (local instanceof AdvertisingIdService) {
            return (AdvertisingIdService)local;
        }
        return new AdvertisingIdServiceProxy(binder);
    }
}
