/*
 * On any broadcast it receives, whatever the intent's action, starts the PTXManager service with
 * an explicit intent.
 */
package com.motorola.ptt.ptx.mgr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Intent serviceIntent = new Intent(context, PTXManager.class);

        context.startService(serviceIntent);

    }

}
