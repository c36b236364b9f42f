/*
 * Posts a user notification with the app's title and content strings when it receives a broadcast
 * whose action equals NOTIFY; any other action is only logged.
 */
package com.zalvavex.phone.run.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.util.NotificationUtil;

public class NotifyUserReceiver extends BroadcastReceiver {

    public static final String NOTIFY = "com.zalvavex.phone.run.notify.user";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i("NotifyUserReceiver", "NotifyUserReceiver=" + action);
        // Calling equals on the constant makes a null action compare false instead of throwing.
        if (NOTIFY.equals(action)) {
            NotificationUtil.showNotification(context, context.getString(R.string.notify_use_title),
                    context.getString(R.string.notify_use_content));
        }
    }
}
