/*
 * Covers two ways back to the login form. The first is the menu log-out, which must also remove
 * the push token the server holds. The second is a -99 reply after the server forgets the session
 * token, met either by a device download or by a track delete. assertLoginFormIsNext checks the
 * shared end state: main finishing, user id -1, no app account, and a login screen showing its
 * e-mail field.
 */
package cz.ixvovo.eVito.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cz.ixvovo.eVito.EVitoTestRunner;
import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.TestSupport;
import cz.ixvovo.eVito.activity.FragHistory.HistoryFilterType;
import cz.ixvovo.eVito.common.StaticSettings;
import server.Store;

/** J4: logging out from the menu, and a -99 answer of the server. */
@RunWith(EVitoTestRunner.class)
public class LogoutTest {

	private static void assertLoginFormIsNext(ActivityMain main) {
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
		// After logout the stored user id is -1.
		assertEquals(-1, StaticSettings.getUserID().intValue());
		assertEquals(0, AccountManager.get(main).getAccountsByType("cz.ixvovo.evito.auth").length);
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, next).setup().get();
		// The rebuilt login activity must show the e-mail field rather than log straight back in.
		assertTrue(login.findViewById(R.id.loginEmail).isShown());
	}

	@Test
	public void menuLogOutDeletesTheTokenOnTheServerAndShowsTheLoginForm() throws Exception {
		ActivityMain main = TestSupport.startMain("odhlaseni@example.cz");
		final Store.User user = TestSupport.server().user("odhlaseni@example.cz");
		Application app = RuntimeEnvironment.getApplication();
		// A push-registration broadcast in the app's category makes the app upload the
		// registration id, so the server holds one push token before the log-out.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory("cz.ixvovo.eVito")
				.putExtra("registration_id", "APA91-odhlaseni"));
		TestSupport.waitFor(() -> user.pushTokens.size() == 1);
		shadowOf(main).clickMenuItem(R.id.itemLogOut);
		// Logging out must delete that token on the server before the login form is checked.
		TestSupport.waitFor(() -> user.pushTokens.isEmpty());
		assertLoginFormIsNext(main);
	}

	@Test
	public void aRejectedTokenReturnsToTheLoginForm() throws Exception {
		final ActivityMain main = TestSupport.startMain("vyprseni@example.cz");
		TestSupport.server().user("vyprseni@example.cz").tokens.clear(); // the server forgets the token
		shadowOf(main).clickMenuItem(R.id.forceAntDeviceSync); // GetUserDevices gets -99
		TestSupport.waitFor(() -> main.isFinishing());
		assertLoginFormIsNext(main);
	}

	@Test
	public void aRejectedTokenOnATrackDeleteReturnsToTheLoginForm() throws Exception {
		final ActivityMain main = TestSupport.startMain("smazani@example.cz");
		History.run();
		History.open(main);
		ListView list = History.filter(main, HistoryFilterType.track, 1);
		// Tokens are cleared only after the list is shown, so the rejection hits the delete rather
		// than the page load.
		TestSupport.server().user("smazani@example.cz").tokens.clear();
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getView().findViewById(R.id.editBtnOk).performClick();
		TestSupport.waitFor(() -> main.isFinishing()); // SaveTrack2 gets -99 and no trackID
		assertLoginFormIsNext(main);
	}
}
