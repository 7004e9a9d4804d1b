package app.util2;

import android.app.ActivityManager;
import android.content.Context;
import android.os.ResultReceiver;

import java.util.List;

/** Links the download service and the app's UI in one process: their ResultReceivers and process checks. */
public class ProcessHelper {

    private static ProcessHelper instance;

    /** Receives the download service's progress and results on the UI side. */
    public ResultReceiver uiReceiver;
    /** The download service's own receiver: 128 cancels one download, 130 cancels all. */
    public ResultReceiver secondaryReceiver;

    public static synchronized ProcessHelper getInstance() {
        if (instance == null) {
            instance = new ProcessHelper();
        }
        return instance;
    }

    /** True when a service of this class name runs in this app. */
    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo info : services) {
            if (info.service != null && className.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /** True when a process of this app is in the foreground. */
    public boolean isAppInForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.processName != null && process.processName.startsWith(packageName)) {
                return true;
            }
        }
        return false;
    }

    /** Drops the UI-side receiver, when the app's task is gone. */
    public void reset() {
        uiReceiver = null;
    }
}
