/*
 * Checks the push receiver end to end against the test server. A registration broadcast must store
 * the token on the logged-in user, and a receive broadcast must post a notification with the
 * message's title, text and count. The second test clears the receiver's static registred flag
 * between the two broadcasts, as a process restart would, and checks that the message still gets
 * through.
 */
package cz.ixvovo.eVito.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import cz.ixvovo.eVito.EVitoTestRunner;
import cz.ixvovo.eVito.TestSupport;
import server.Store;

@RunWith(EVitoTestRunner.class)
public class C2DMReceiverTest {

	@Test
	public void registrationReachesTheServerAndAMessagePostsItsNotification() throws Exception {
		final Store.User user = TestSupport.logIn("push@example.cz", "heslo123");
		Application app = RuntimeEnvironment.getApplication();
		// the push service answers the app's registration, then delivers a message
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory("cz.ixvovo.eVito")
				.putExtra("registration_id", "APA91-evito-push"));
		// Registration reaches the server asynchronously, so the test polls until exactly one
		// token with this value is stored.
		TestSupport.waitFor(() -> user.pushTokens.size() == 1 && user.pushTokens.get(0).token.equals("APA91-evito-push"));
		// moduleID 6 selects the calendar module, which also starts a calendar sync besides
		// posting the notification.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("cz.ixvovo.eVito")
				.putExtra("title", "Nová událost").putExtra("payload", "Kontrola u lékaře").putExtra("number", "2")
				.putExtra("moduleID", "6")); // Kalendar
		shadowOf(Looper.getMainLooper()).idle();

		// Both tests expect the notification under id 0.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals("Nová událost", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Kontrola u lékaře", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The number extra arrives as a string; the notification carries it as the int 2.
		assertEquals(2, n.number);
		Intent sync = shadowOf(app).getNextStartedService(); // calendar sync, auto-sync being off
		assertEquals(ReceiverService.class.getName(), sync.getComponent().getClassName());
		// Action -4 is the forced calendar sync.
		assertEquals(-4, sync.getIntExtra("action", 0));
	}

	@Test
	public void aMessageAfterTheAppProcessRestartedPostsItsNotification() throws Exception {
		TestSupport.logIn("restart@example.cz", "heslo123");
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory("cz.ixvovo.eVito")
				.putExtra("registration_id", "APA91-evito-restart"));
		// Runs the registration's main-thread work before the restart is simulated.
		shadowOf(Looper.getMainLooper()).idle();
		ReflectionHelpers.setStaticField(C2DMReceiver.class, "registred", false); // the process is killed and started again
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("cz.ixvovo.eVito")
				.putExtra("title", "Nové měření").putExtra("payload", "Tlak 120/80").putExtra("number", "1"));
		shadowOf(Looper.getMainLooper()).idle();
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals("Nové měření", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}
}
