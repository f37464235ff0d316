package cz.ixvovo.eVito.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BTTimer extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// resend to app
		context.sendBroadcast(new Intent("cz.ixvovo.evito.btTimer").putExtra("address", intent.getStringExtra("address")));
	}

}
