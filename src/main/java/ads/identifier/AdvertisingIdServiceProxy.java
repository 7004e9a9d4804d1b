package ads.identifier;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * AdvertisingId service proxy. This is used to deal with remote calls to android Ad service.
 */
public final class AdvertisingIdServiceProxy extends RemoteProxy implements AdvertisingIdService {
    AdvertisingIdServiceProxy(IBinder iBinder) {
        super(iBinder,"com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override
    public final boolean isAdTrackingEnabled(boolean flag) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = newRequestParcel();
        // The request always carries true, whatever flag the caller passes.
        ParcelHelper.writeBoolean(obtainAndWriteInterfaceToken, true);
        // Transaction code 2 returns a boolean and code 1 returns the ID string. The codes must
        // match the service's own numbering.
        Parcel r1 = transactAndRead(2, obtainAndWriteInterfaceToken);
        boolean test = ParcelHelper.readBoolean(r1);
        // The reply from transactAndRead belongs to this method and is recycled once read.
        r1.recycle();
        return test;
    }

    @Override
    public final String getId() throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = newRequestParcel();
        Parcel r1 = transactAndRead(1, obtainAndWriteInterfaceToken);
        String readString = r1.readString();
        r1.recycle();
        return readString;
    }
}
