/*
 * Each received broadcast cancels notification 1001 and then calls two further static helpers with
 * the context. A Throwable from any step silently skips the steps after it.
 */
package com.valvilio.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CardDismiss extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        try {
            ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(1001);
            Alarm.stopPlay();
            Overlay.remove(ctx);
        } catch (Throwable ignored) {}
    }
}
