/*
 * Answers permission and package questions for one Context: permission results, application info
 * and labels, package info, packages for a uid, whether the caller is an instant app, and whether
 * a package belongs to a uid. Each call goes straight to the Context, its PackageManager or, for
 * the uid check from KitKat on, AppOpsManager; nothing is cached here apart from what
 * InstantAppDetector keeps.
 */
package app.compat.security;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Process;

import platform.VersionChecks;

/**
 * Helper to check permissions and package information.
 *
 */
public class PermissionChecker 
{
    private final Context context;

    public PermissionChecker(Context context) 
    {
        this.context = context;
    }

    /**
     * Granted when either the IPC caller or this process holds the permission; returns
     * PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    public int checkSelfPermission(String permission) 
    {
        return context.checkCallingOrSelfPermission(permission);
    }

    public int checkPackagePermission(String permission, String packageName) 
    {
        return context.getPackageManager().checkPermission(permission, packageName);
    }
    public ApplicationInfo getAppInfo(String packageName, int flags)  throws PackageManager.NameNotFoundException
    {
        return context.getPackageManager().getApplicationInfo(packageName,flags);
    }
    public CharSequence getAppLabel(String packageName)  throws PackageManager.NameNotFoundException
    {
        // A label needs ApplicationInfo, so it is fetched with flags 0 first; an unknown package
        // throws NameNotFoundException.
        return context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(packageName,0));
    }
    public PackageInfo getPackageInfo2(String packageName, int flags) throws PackageManager.NameNotFoundException
    {
    	return context.getPackageManager().getPackageInfo(packageName, flags);
    }
    public final String[] getPackagesForUid2(int uid) 
    {
        return context.getPackageManager().getPackagesForUid(uid);
    }

    /**
     * A call from this same process goes to the cached detector. For another caller on O and
     * later, its package name is looked up and checked; before O, or when no name is found, the
     * answer is false.
     */
    public boolean isCallerInstantApp() 
    {
        if (Binder.getCallingUid() == Process.myUid()) 
        {
            return InstantAppDetector.isInstantApp2(context);
        }
        if (VersionChecks.isAtLeastO()) 
        {
            String packageName = context.getPackageManager().getNameForUid(Binder.getCallingUid());
            if (packageName != null) 
            {
                return context.getPackageManager().isInstantApp(packageName);
            }
        }
        return false;
    }

    // uid and flags are ignored; signatures are always requested
    public final PackageInfo getPackageInfoSafe(String packageName, int uid, int flags)  throws PackageManager.NameNotFoundException
    {
        return context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
    }

    /**
     * From KitKat on, checkPackage throws SecurityException when the package does not belong to
     * the uid. Older versions scan the uid's packages instead, and a null package or a uid without
     * packages gives false.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final boolean isPackageOfUid(int uid, String packageName) 
    {
        if (VersionChecks.isAtLeastKitKat()) 
        {
            try 
            {
                AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                appOpsManager.checkPackage(uid, packageName);
                return true;
            } 
            catch (SecurityException ignored) 
            {
                return false;
            }
        } 
        else 
        {
            String[] uidPackages = context.getPackageManager().getPackagesForUid(uid);
            if (packageName == null || uidPackages == null) 
            {
                return false;
            }
            for (int i = 0; i < uidPackages.length; i++) 
            {
                if (packageName.equals(uidPackages[i])) 
                {
                    return true;
                }
            }
            return false;
        }
    }
}
