package ads.identifier;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Service used to retrieve the advertising ID.
 */
public interface AdvertisingIdService extends IInterface {

    // Retrieve advertising ID
    String getId() throws RemoteException;

    /**
     * Asks the service whether ad tracking is enabled.
     */
    boolean isAdTrackingEnabled(boolean flag) throws RemoteException;
}
