/*
 * Application subclass that exposes itself and its ContentResolver through static getters, starts
 * data sync for the app's account and reports whether the screen counts as a tablet. The static
 * instance is set in the constructor, so getAppContext returns null only before the application
 * object exists, while getResolver stays null until onCreate runs.
 */
package cz.ixvovo.eVito.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.deploygate.sdk.DeployGate;

import cz.ixvovo.eVito.services.ReceiverService;

import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
        formKey = "YOUR_ACRA_FORM_KEY"
)
public class eVitoApp extends Application {
    public static final  String  CALENDAR_URI = "com.android.calendar";
    public static final int      NUM_ITEMS    = 2;

    private static eVitoApp instance = null;
    private static ContentResolver mResolver;

    public eVitoApp() {
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DeployGate.install(this, null, true);

        mResolver = getContentResolver();
    }

    public static eVitoApp getAppContext() {
        return instance;
    }
    public static ContentResolver getResolver() {
        return mResolver;
    }

    public static void requestSync(Context c, String authority, int command) {
        AccountManager accMgr = AccountManager.get(c);
        // With no account of this type nothing is synced or started; otherwise the first account
        // found is used.
        if(accMgr.getAccountsByType("cz.ixvovo.evito.auth").length == 0)
            return;

        Account acc = accMgr.getAccountsByType("cz.ixvovo.evito.auth")[0];
        // Without automatic sync enabled, the service is started directly
        if(ContentResolver.getMasterSyncAutomatically() && ContentResolver.getSyncAutomatically(acc, authority))
            ContentResolver.requestSync(acc, authority, new Bundle());
        else {
            // The command is passed as the integer "action" extra of the service intent.
            c.startService(new Intent(c, ReceiverService.class).putExtra("action", command));
        }
    }

    public static boolean isTablet() {
        Configuration configuration = instance.getResources().getConfiguration();
        int sizeMask = (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        // Only small and normal screens count as phones; large, xlarge and undefined sizes all
        // return true.
        switch(sizeMask) {
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return false;
        }

        return true;
    }
}
