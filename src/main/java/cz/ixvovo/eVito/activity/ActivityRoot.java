/*
 * Base activity that sends the user back to login on a logout request. On resume it checks a
 * stored boolean under "logout", and while resumed it listens for a broadcast with the logout
 * action and category. Either path clears the login data, starts the login activity with clear-top
 * and finishes. Screen rotation is locked at creation.
 */
package cz.ixvovo.eVito.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cz.ixvovo.eVito.common.StaticSettings;
import cz.ixvovo.eVito.common.Utils;

public class ActivityRoot extends FragmentActivity {
    public static final String LOGOUT_CATEGORY = "cz.ixvovo.eVito.LOGOUT_CATEGORY";
    public static final String LOGOUT_REQUEST = "cz.ixvovo.eVito.LOGOUT_REQUEST";
    /**
     * Key of the stored setting that onResume reads through StaticSettings.
     */
    public static String LOGOUT = "logout";

    /**
     * Set by doUnlogin so the receiver does not start a second logout while this activity is
     * finishing; reset on each resume.
     */
    protected boolean logout = false;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(!logout)
                doUnlogin();
        }
    };

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        Utils.lockScreenRotation(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(StaticSettings.getBooleanValue(LOGOUT))
            doUnlogin();

        logout = false;
        IntentFilter filter = new IntentFilter(LOGOUT_REQUEST);
        filter.addCategory(LOGOUT_CATEGORY);
        // Registered on every resume and unregistered on pause, so logout broadcasts are handled
        // only while this activity is in the foreground.
        registerReceiver(receiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that case is ignored.
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // receiver was not registered
        }
    }

    private void doUnlogin() {
        logout = true;
        ActivityLogin.cleanData();
        Intent intent = new Intent(this,ActivityLogin.class);
        // With CLEAR_TOP, if a login activity is already in the task, the activities above it are
        // removed and it is brought forward.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
