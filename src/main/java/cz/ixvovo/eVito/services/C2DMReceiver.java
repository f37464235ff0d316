/*
 * Handles the two C2DM broadcasts. A REGISTRATION result stores the new token and sends it to the
 * server through SendDeviceToken. A RECEIVE message is handled only once this process has seen a
 * registration or a token is already stored. Such a message either starts ReceiverService for
 * module IDs -1 and -2, or posts a status-bar notification and then requests a sync chosen by the
 * module's NotificationType.
 */
package cz.ixvovo.eVito.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.activity.ActivityMain;
import cz.ixvovo.eVito.activity.eVitoApp;
import cz.ixvovo.eVito.common.NotificationType;
import cz.ixvovo.eVito.common.StaticSettings;
import cz.ixvovo.eVito.serverData.SendDeviceToken;

public class C2DMReceiver extends BroadcastReceiver {

    /**
     * Static, so the flag outlives this receiver instance. It starts false in every new process,
     * where the token a REGISTRATION result stored earlier stands for it.
     */
    private static boolean registred;

    @Override
    public void onReceive(Context context, Intent intent) {

	// Result of the C2DM registration - token was retrieved etc.
	if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
	    handleRegistration(context, intent);
	}
	// C2DM was registred and a new Message has arrived
	else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE") && (registred || StaticSettings.getDeviceToken().length() > 0)) {
	    handleMessage(context, intent);
	}
    }

    private void handleRegistration(Context context, Intent intent) {

	String registration = intent.getStringExtra("registration_id");

	// An error or an unregistered extra only clears the flag and leaves the stored token as it
	// was; only a new registration_id sets the flag and replaces the token.
	if (intent.getStringExtra("error") != null) {
	    registred = false;
	} else if (intent.getStringExtra("unregistered") != null) {
	    registred = false;
	} else if (registration != null) {
	    registred = true;

	    StaticSettings.setDeviceToken(registration);
	    SendDeviceToken sendToken = new SendDeviceToken();
	    sendToken.SendToken();
	}
    }

    private void handleMessage(Context ctx, Intent intent) {
	Bundle bundle = intent.getExtras();

	if (bundle != null) {

	    NotificationType notifType = null;
	    String msg = bundle.getString("payload");
	    int number;
	    try {
		// Both parses share the try. A missing or non-numeric number or moduleID, or a moduleID
		// outside the enum's ordinals such as -3 or a value past the last constant, ends in the
		// catch. There number becomes 1 and notifType stays null, so the notification still shows
		// but no sync is requested.
		number = Integer.parseInt(bundle.getString("number"));
		int notif = Integer.parseInt(bundle.getString("moduleID"));

		switch (notif) {
		// Module IDs -1 and -2 are passed on as ReceiverService actions, which download the device
		// list and the user units. They return before any notification is shown.
		case -1:
		case -2:
		    Intent i = new Intent(ctx, ReceiverService.class);
		    i.putExtra("action", notif);
		    ctx.startService(i);
		    return;
		default:
		    // Any other ID picks the enum constant by ordinal, e.g. 0 selects the first constant.
		    notifType = NotificationType.values()[notif];
		}
	    } catch (Exception ex) {
		number = 1;
	    }
	    String msgTitle = bundle.getString("title");

	    showNotification(ctx, msgTitle, msg, number);
	    requestSync(ctx, notifType);

	}
    }


    /**
     * The four measurement types sync the ANT authority with -6, Aktivita syncs the app authority
     * with -5 and Kalendar syncs the calendar with -4. These are the same numbers ReceiverService
     * treats as measurement, track and calendar syncs. A null or other type requests nothing.
     */
    private void requestSync(Context ctx, NotificationType typeNotif) {

	if (typeNotif != null) {

	    switch (typeNotif) {
	    case Tonometr:
	    case Diabetes:
	    case Váha:
	    case Pedometr:
		eVitoApp.requestSync(ctx, eVitoApp.getAppContext().getString(R.string.authorityant), -6);
		break;
	    case Aktivita:
		eVitoApp.requestSync(ctx, eVitoApp.getAppContext().getString(R.string.authority), -5);
		break;
	    case Kalendar:
		eVitoApp.requestSync(ctx, "com.android.calendar", -4);
		break;
	    default:
		break;
	    }
	}
    }
    
    /**
     * Every message uses notification id 0, so a newer message replaces the shown one instead of
     * adding another; tapping it opens ActivityMain and auto-cancel removes it.
     */
    private void showNotification(Context ctx, String title, String text, int count) {

        Notification n = new Notification();
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        n.flags |= Notification.FLAG_SHOW_LIGHTS;

        n.defaults = Notification.DEFAULT_ALL;

        n.icon = R.drawable.ic_notif_evito;

        n.when = System.currentTimeMillis();
        // The count comes from the payload's number, or 1 when that could not be read.
        n.number = count;

        Intent intent = new Intent(ctx, ActivityMain.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and refreshes it
        // on each message.
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        n.setLatestEventInfo(ctx, title, text, pi);

        NotificationManager notifMan = (NotificationManager) ctx .getSystemService(Context.NOTIFICATION_SERVICE);
        notifMan.notify(0, n);
    }
}
