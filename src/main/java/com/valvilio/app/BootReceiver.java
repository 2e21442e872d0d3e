/*
 * Each received broadcast triggers three static helper calls, in fixed order, each given the
 * receiving context.
 */
package com.valvilio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        // Re-arm the app's scheduled alarms and reminders.
        Alarm.schedule(c);
        Verses.schedule(c);
        Remind.all(c);
    }
}
