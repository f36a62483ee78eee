/*
 * Receiver that sets the current session account's wait minutes to zero for any broadcast it gets.
 */
package eldefen.cryptomemo.Alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import data.UserSession;

public class OnAlarmReceive extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        UserSession.getInstance().setWaitMinutes(0);
    }
}
