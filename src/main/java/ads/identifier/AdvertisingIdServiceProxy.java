/*
 * Client side of the advertising-ID binder interface. Each call builds a request stamped with the
 * interface descriptor, sends it through transactAndRead, reads one value from the reply and
 * recycles the reply; the request is recycled inside transactAndRead.
 */
package ads.identifier;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * AdvertisingId service proxy. This is used to deal with remote calls to android Ad service.
 */
public final class AdvertisingIdServiceProxy extends RemoteProxy implements AdvertisingIdService {
    AdvertisingIdServiceProxy(IBinder binder) {
        super(binder,"com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override
    public final boolean isAdTrackingEnabled(boolean flag) throws RemoteException {
        Parcel request = newRequestParcel();
        ParcelHelper.writeBoolean(request, true);
        Parcel reply = transactAndRead(2, request);
        boolean enabled = ParcelHelper.readBoolean(reply);
        // Recycled here because transactAndRead hands a successful reply to the caller to release.
        reply.recycle();
        return enabled;
    }

    @Override
    public final String getId() throws RemoteException {
        Parcel request = newRequestParcel();
        Parcel reply = transactAndRead(1, request);
        String id = reply.readString();
        reply.recycle();
        return id;
    }
}
