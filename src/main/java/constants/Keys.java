package constants;

import app.util2.AppConstants;

/** JSON keys of a stored membership (entitlement). */
public class Keys {
    /** Whether the membership allows DRM books on mobile (boolean). */
    public static final String MEMBERSHIP_FLAG = AppConstants.drmMobileEnabledKey;
    /** The membership's maximum active borrows (int). */
    public static final String MEMBERSHIP_VALUE = AppConstants.maxActiveBorrowsKey;
}
