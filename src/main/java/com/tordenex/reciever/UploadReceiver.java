/*
 * Forwards each upload broadcast's extras, which may be null, to the service locator as an
 * UPLOAD_STATUS_CHANGE event.
 */
package com.tordenex.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.events.Facade;

import app.core.ServiceLocator;

public class UploadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("upload", "on recieved from service upload");
        if (intent == null) {
            return;
        }

        Bundle b = intent.getExtras();


        Facade reg = ServiceLocator.getInstance();
        // If the locator instance is unavailable, the broadcast is dropped.
        if (reg != null) {
            reg.sendEvent("UPLOAD_STATUS_CHANGE", b);
        }
    }
}
