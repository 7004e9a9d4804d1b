/*
 * Keeps one process-wide PermissionChecker, built on the first call from the application context
 * when there is one and from the given context otherwise. Later calls return that checker whatever
 * context they pass; synchronized creation makes concurrent first calls share one instance.
 */
package app.compat.security;

import android.content.Context;

public class PermissionCheckerProvider 
{
    private static PermissionCheckerProvider instance = new PermissionCheckerProvider();

    private PermissionChecker checker = null;

    public static PermissionChecker getChecker(Context context) 
    {
        return instance.getOrCreateChecker(context);
    }

    private synchronized PermissionChecker getOrCreateChecker(Context context) 
    {
        if (checker == null) 
        {
        	Context appContext = null;
            if (context.getApplicationContext() != null) 
            {
            	appContext = context.getApplicationContext();
            }
            else 
            {
            	appContext = context;
            }

            checker = new PermissionChecker(appContext);
        }
        return checker;
    }
}
