/*
 * On any broadcast, does nothing unless Verses.on is true; otherwise calls Verses.schedule first,
 * then Verses.post.
 */
package com.valvilio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class VerseReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (!Verses.on(ctx)) return;
        Verses.schedule(ctx);
        Verses.post(ctx);
    }
}
