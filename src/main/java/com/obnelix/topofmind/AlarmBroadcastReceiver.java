/*
 * Receives an alarm broadcast and starts MessageService through MyApp.startServiceCompat, without
 * copying any extras from the incoming intent.
 */
package com.obnelix.topofmind;

import android.content.Context;
import android.content.Intent;

public class AlarmBroadcastReceiver extends android.content.BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, MessageService.class);

        MyApp.startServiceCompat(context, service);
    }
}
