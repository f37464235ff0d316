/*
 * Helpers that reach the in-JVM server on the app's configured port and poll the main looper until
 * a condition holds. They also play parts of the host: login, the sync manager, the IntentService
 * runner and a bound service. startMain builds on logIn, which builds on siteUser and waitFor.
 * runSync and cancelSync share the adapter and its context through static fields.
 */
package cz.ixvovo.eVito;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import cz.ixvovo.eVito.activity.ActivityLogin;
import cz.ixvovo.eVito.activity.ActivityMain;
import cz.ixvovo.eVito.provider.NoteMeta;
import cz.ixvovo.eVito.services.ServiceTrack;
import cz.ixvovo.eVito.supportStructures.UserLogInData;
import server.Store;
import server.TestServer;

/** The replacement server on the app's configured port, and what every test needs around it. */
public final class TestSupport {

	public static Store server() throws Exception {
		String target = RuntimeEnvironment.getApplication().getString(R.string.targetServer);
		// Only the port is taken from the targetServer resource, so the store is the one listening
		// where the app connects.
		return TestServer.store(Uri.parse(target).getPort());
	}

	/** Runs the main looper until the condition holds (background tasks run on real threads). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is 15 s. Each round idles the main looper so callbacks posted by background
		// threads run before the condition is checked.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			// The condition is checked once more after the last idle. Once the deadline has
			// passed, the test fails instead of looping forever.
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** A user registered on the server's site (not in the app). */
	public static Store.User siteUser(String email, String password) throws Exception {
		Store store = server();
		Store.User user = store.user(email);
		// Only the first call for an e-mail creates the user. Later calls return the stored user
		// untouched, even with a different password.
		if (user == null) {
			user = store.newUser(email);
			// The server keeps the same salted hash the app sends, never the password itself.
			user.cipher = new UserLogInData(email, password).getCipheredPass();
			user.activated = user.registered = true;
		}
		return user;
	}

	/** A user registered on the server's site, logged in through the login form. */
	public static Store.User logIn(String email, String password) throws Exception {
		Store.User user = siteUser(email, password);
		final ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		shadowOf(login).clearNextStartedActivities(); // an earlier login's ActivityMain
		((EditText) login.findViewById(R.id.loginEmail)).setText(email);
		((EditText) login.findViewById(R.id.loginPassword)).setText(password);
		// login(null) submits the form as the button would. The wait below ends only when the next
		// started activity is ActivityMain.
		login.login(null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Intent next = shadowOf(login).peekNextStartedActivity();
				return next != null && ActivityMain.class.getName().equals(next.getComponent().getClassName());
			}
		});
		return user;
	}

	/**
	 * Static so that cancelSync can reach the adapter of the sync that runSync started.
	 */
	private static ISyncAdapter syncAdapter;
	private static volatile ISyncContext syncContext; // of the sync runSync runs, null once cancelled

	/** Plays the sync manager: binds the app's sync service and runs one sync of the logged-in account. */
	public static void runSync(Class<? extends Service> service, String authority) throws Exception {
		final SyncResult[] done = new SyncResult[1];
		ShadowBinder.setCallingUid(Process.SYSTEM_UID); // the adapter takes calls from the system only
		// The service is built fresh for each run and bound with the action the sync manager uses.
		syncAdapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(service).create().get().onBind(new Intent("android.content.SyncAdapter")));
		// The context stores the SyncResult in done when the adapter finishes. The first account
		// of the app's type is used, so a login must come first.
		syncAdapter.startSync(syncContext = new ISyncContext.Stub() {
					public void sendHeartbeat() {}
					public void onFinished(SyncResult result) { done[0] = result; }
				}, authority, AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType("cz.ixvovo.evito.auth")[0], new Bundle());
		ShadowBinder.setCallingUid(Process.myUid());
		// Returns once the sync reports or once cancelSync has nulled the context.
		waitFor(() -> done[0] != null || syncContext == null);
	}

	/** Plays the sync manager cancelling the sync runSync runs (sync turned off); runSync returns, the adapter's thread ends unreported. */
	public static void cancelSync() throws Exception {
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		syncAdapter.cancelSync(syncContext);
		ShadowBinder.setCallingUid(Process.myUid());
		// Nulling after the call lets runSync's wait end without a result.
		syncContext = null;
	}

	/** Plays the host for the app's IntentServices: runs every intent started so far, in order, until none is left. */
	@SuppressWarnings("unchecked")
	public static void runStartedServices() throws Exception {
		Intent intent;
		int run = 0;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// The 20th started intent fails the test, which catches services that keep restarting
			// each other.
			assertTrue("services keep starting each other", ++run < 20);
			if (intent.getComponent() == null) continue; // C2DM registration: a host service not here
			Class<?> c = Class.forName(intent.getComponent().getClassName());
			if (!IntentService.class.isAssignableFrom(c)) continue; // long-running services: left to the test
			// startCommand delivers the intent. An IntentService stops itself once its queue is
			// empty, and waitFor watches for that.
			final Service s = Robolectric.buildService((Class<? extends Service>) c, intent).create().startCommand(0, 1).get();
			waitFor(() -> shadowOf(s).isStoppedBySelf());
		}
	}

	/**
	 * Logs in, then plays the host: makes the ServiceTrack that ActivityMain binds to and starts
	 * ActivityMain from the intent the login started.
	 */
	public static ActivityMain startMain(String email) throws Exception {
		logIn(email, "heslo123");
		Application app = RuntimeEnvironment.getApplication();
		// The login left ActivityMain's intent as the next started activity. It is reused so
		// ActivityMain starts from what the login sent.
		Intent main = shadowOf(app).getNextStartedActivity();
		// The service is created directly and its binder registered for its component, so
		// ActivityMain's bindService receives it.
		ServiceTrack track = Robolectric.buildService(ServiceTrack.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceTrack.class), track.onBind(null));
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class, main).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The texts the log page shows. */
	public static List<String> notes() {
		List<String> texts = new ArrayList<>();
		// Only rows whose show column is 1 count, in the provider's default order.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(NoteMeta.CONTENT_URI,
				new String[] { "info" }, "show=?", new String[] { "1" }, null)) {
			while (c.moveToNext())
				texts.add(c.getString(0));
		}
		return texts;
	}
}
