/*
 * On any broadcast, whatever its action, redraws every widget through WU.updAll.
 */
package com.valvilio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WdReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        WU.updAll(ctx);
    }
}
