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
        	Context context1 = null;
            if (context.getApplicationContext() != null) 
            {
            	context1 = context.getApplicationContext();
            }
            else 
            {
            	context1 = context;
            }

            checker = new PermissionChecker(context1);
        }
        return checker;
    }
}
