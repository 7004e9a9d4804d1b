package ads.identifier;

import android.os.Parcel;

/** Reads and writes booleans in a Parcel as the int 1 (true) or 0 (false), the AIDL encoding. */
public final class ParcelHelper {
    private ParcelHelper() {
    }

    public static void writeBoolean(Parcel parcel, boolean value) {
        parcel.writeInt(value ? 1 : 0);
    }

    public static boolean readBoolean(Parcel parcel) {
        return parcel.readInt() != 0;
    }
}
