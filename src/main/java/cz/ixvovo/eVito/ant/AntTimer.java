package cz.ixvovo.eVito.ant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Re-broadcasts any received intent as the "cz.ixvovo.evito.antTimer" action.
 */
public class AntTimer extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.sendBroadcast(new Intent("cz.ixvovo.evito.antTimer"));
    }
}
