/*
 * Sets up process-wide state when the application starts. onCreate initializes the SDK, turns on
 * Crashlytics collection and sets the default font. It then reads two launch flags from the
 * private shared preferences named after the package. On first launch, it asks AppUtils to save
 * the app version and calls setFirstLaunch with false. It then copies resource values into static
 * fields of AppConfig and AppConstants. Finally, it registers a connectivity receiver and, on
 * Android 8.0 and later, creates a notification channel.
 */
package com.tordenex.main;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.book.reader.AppUtils;
import app.book.reader.ConnectivityReceiver;
import app.storage.AppConfig;
import app.util2.AppConstants;

import font.FontManager;

import org.cambridge.he.spiral.R;

import sdk.SdkInitializer;

public class OpenPageApplication extends Application {
    /**
     * Create notification channel with importance of IMPORTANCE_LOW.
     */
    private void createNotificationChannel() {
        // Notification channels exist only from API 26, so older versions skip this. The channel
        // id is "channelId" with low importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.channel_name);
            @SuppressLint("InlinedApi") NotificationChannel channel = new NotificationChannel("channelId", name,
                    NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = getSystemService(
                    NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * To check application starts for first time.
     *
     * @param context {@link Context}.
     * @return <b>true</b> if first launch, else <b>false</b>.
     */
    private boolean isFirstLaunch(@SuppressWarnings("SameParameterValue") Context context) {
        // A missing key reads as true, so a new install counts as a first launch until something
        // stores false under "isfirstlaunch"; this class only reads it.
        SharedPreferences sharedPrefContext = context.getSharedPreferences(context.getPackageName(),
                Context.MODE_PRIVATE);
        return sharedPrefContext.getBoolean("isfirstlaunch", true);
    }

    /**
     * Uses the same preferences file with a separate key. onCreate stores the result in
     * AppConfig.isOffline.
     */
    private boolean isTtsFirstLaunch(@SuppressWarnings("SameParameterValue") Context context) {
        SharedPreferences sharedPrefContext = context.getSharedPreferences(context.getPackageName(),
                Context.MODE_PRIVATE);
        return sharedPrefContext.getBoolean("isttsfirstlaunch", true);
    }

    private void registerConnectivityReceiver() {
        // register connectivity receiver on application launch
        BroadcastReceiver connectivityReceiver = new ConnectivityReceiver();
        // Listens for both network connectivity changes and Wi-Fi state changes. Nothing in this
        // class unregisters the receiver.
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // From API 26, the overload with a flag is used, marking the receiver as exported.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            registerReceiver(connectivityReceiver,intentFilter,Context.RECEIVER_EXPORTED);
        else
            registerReceiver(connectivityReceiver, intentFilter);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = getResources().getConfiguration().orientation;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The SDK is initialized first in startup, using the application context.
        SdkInitializer.initialize(getApplicationContext());

        // Set Crashlytics enabled to show crash reports on Crashlytics console.
        FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
        firebaseCrashlytics.setCrashlyticsCollectionEnabled(true);

        FontManager.setDefaultFont(getString(R.string.fontName), R.attr.fontPath);

        // boolean variable to indicate this is first launch or not
        boolean firstLaunch = isFirstLaunch(this);
        AppConfig.isOffline = isTtsFirstLaunch(this);


        int orientation = getResources().getConfiguration().orientation;

        // Runs only when the stored flag is missing or true. It saves the version and passes false
        // to setFirstLaunch.
        if (firstLaunch) {
            AppUtils appUtils = AppUtils.getInstance();

            appUtils.saveAppVersion(this);
            appUtils.setFirstLaunch(this, false);
        }

        // These static fields are assigned from build resources on every start, so they hold their
        // defaults until onCreate reaches this point.
        AppConfig.hasFeature = getResources().getBoolean(R.bool.tpSubscriptionSupport);
        AppConfig.label = getResources().getString(R.string.tpSubscriptionValue);
        AppConfig.isPremium = getResources().getBoolean(R.bool.useDotNetService);
        AppConfig.isDebug = getResources().getBoolean(R.bool.isToSendLastRead);
        AppConstants.lastReadLocationKey = getResources().getString(R.string.lastReadLocation);
        // Registered last, after all static configuration is in place.
        registerConnectivityReceiver();
    }
}
