/*
 * Constructs MyApp for the given context on every broadcast, and queues OnBootService work only
 * when the action is BOOT_COMPLETED.
 */
package com.obnelix.topofmind;

import android.content.Context;
import android.content.Intent;

public class OnBootShutdownReceiver extends android.content.BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        new MyApp(context);
        if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())){
            OnBootService.enqueue(context, new Intent());
        }
    }
}
