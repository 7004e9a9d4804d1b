/*
 * Caches whether the app is running as an Android instant app, keyed on the application context
 * that last asked.
 */
package app.compat.security;

import android.content.Context;

import platform.VersionChecks;

public class InstantAppDetector 
{
    private static Context appContext;
    private static Boolean instantAppCache;

    /**
     * Returns the cached answer for the same application context; otherwise it recomputes, on O
     * and later through PackageManager.isInstantApp and before O by whether the instant apps
     * runtime class loads. synchronized keeps the two static fields consistent with each other.
     */
    public static synchronized boolean isInstantApp2(Context context) 
    {
        Context applicationContext = context.getApplicationContext();
        if (appContext != null && instantAppCache != null && appContext == applicationContext) 
        {
            return instantAppCache;
        }
        instantAppCache = null;

        if (VersionChecks.isAtLeastO()) 
        {
            instantAppCache = applicationContext.getPackageManager().isInstantApp();
        } 
        else 
        {
            try 
            {
                context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                instantAppCache = true;
            } 
            catch (ClassNotFoundException e) 
            {
                instantAppCache = false;
            }
        }

        // Stored only after the result is known, so a cache hit always has both fields set.
        appContext = applicationContext;
        return instantAppCache;
    }
}
