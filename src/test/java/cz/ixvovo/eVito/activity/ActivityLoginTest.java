/*
 * Tests of the login screen against the in-JVM server: form display, skipping the form for a
 * stored user, wrong and empty passwords, an address with a plus, and the authenticator's account
 * flow. form fills both fields and submits. Tests then poll the root switcher or the started
 * activities until the background login has answered. The server outlives each test, so users made
 * by siteUser persist, and several tests set the remembered-login flag themselves.
 */
package cz.ixvovo.eVito.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ViewSwitcher;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cz.ixvovo.eVito.EVitoTestRunner;
import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.TestSupport;
import cz.ixvovo.eVito.common.StaticSettings;
import cz.ixvovo.eVito.sync.AuthenticatorService;

@RunWith(EVitoTestRunner.class)
public class ActivityLoginTest {

	@Test
	public void launcherShowsLoginForm() {
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		View email = login.findViewById(R.id.loginEmail);
		assertNotNull(email);
		// isShown also requires every parent to be visible, so this proves the form, not the
		// progress child, is on screen.
		assertTrue(email.isShown());
		assertTrue(login.findViewById(R.id.loginPassword).isShown());
	}

	@Test
	public void storedUserWhoStaysLoggedInGoesStraightToMain() {
		// With a stored user id and isChecked set, create alone is enough: the redirect and finish
		// have already happened when it returns.
		StaticSettings.setUserID(7);
		StaticSettings.setBooleanValue("isChecked", true);
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).create().get();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	@Test
	public void wrongPasswordToastsAndClearsThePassword() throws Exception {
		TestSupport.siteUser("dvorak.login@example.cz", "spravne1");
		ActivityLogin login = form("dvorak.login@example.cz", "spatne12");
		final ViewSwitcher root = (ViewSwitcher) login.findViewById(R.id.rootSwitcher);
		assertEquals(1, root.getDisplayedChild()); // progress
		// Right after submitting, the switcher shows the progress child until the login's answer
		// brings back child 0.
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return root.getDisplayedChild() == 0;
			}
		});
		assertEquals(login.getString(R.string.logInWrongCredentials), ShadowToast.getTextOfLatestToast());
		assertEquals("", ((EditText) login.findViewById(R.id.loginPassword)).getText().toString());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void addressWithPlusLogsIn() throws Exception {
		TestSupport.logIn("dvorak+beh@example.cz", "heslo123"); // on to ActivityMain
		// The account is named by the exact address, plus sign included.
		assertEquals("dvorak+beh@example.cz", AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType("cz.ixvovo.evito.auth")[0].name);
	}

	@Test
	public void emptyPasswordShowsItsToast() throws Exception {
		ActivityLogin login = form("dvorak.login@example.cz", "");
		// The empty field is rejected before any request is made, so the switcher never leaves
		// child 0.
		assertEquals(login.getString(R.string.logInValidationEmpty), ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ViewSwitcher) login.findViewById(R.id.rootSwitcher)).getDisplayedChild());
	}

	@Test
	public void emptyPasswordAfterAFailedLoginIsNotLetIn() throws Exception {
		StaticSettings.setBooleanValue("isChecked", false); // not staying logged in: the form shows again
		TestSupport.logIn("cerny.login@example.cz", "spravne1");
		final ActivityLogin failed = form("cerny.login@example.cz", "spatne12"); // clears the stored password
		// Waits until the failed login has brought the form back before the next attempt.
		TestSupport.waitFor(() -> ((ViewSwitcher) failed.findViewById(R.id.rootSwitcher)).getDisplayedChild() == 0);
		shadowOf(failed).clearNextStartedActivities(); // the first login's ActivityMain
		ActivityLogin login = form("cerny.login@example.cz", "");
		// An empty field gets the validation toast even though this user logged in earlier, and no
		// ActivityMain follows.
		assertEquals(login.getString(R.string.logInValidationEmpty), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	/** The host finds the account type's authenticator in the manifest; adding an account opens the login form. */
	@Test
	public void authenticatorAddsAccountsThroughLogin() throws Exception {
		// The bind intent is limited to the app's package, so only its own authenticator service
		// resolves.
		Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		ServiceInfo info = pm.resolveService(bind, PackageManager.GET_META_DATA).serviceInfo;
		// The loop below skips to the first start tag, the authenticator element whose accountType
		// is checked.
		XmlResourceParser xml = info.loadXmlMetaData(pm, AccountManager.AUTHENTICATOR_META_DATA_NAME);
		while (xml.next() != XmlResourceParser.START_TAG);
		assertEquals("cz.ixvovo.evito.auth", xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType"));
		// The resolved component is set explicitly, so the service is built from the intent the
		// host would bind with.
		bind.setClassName(info.packageName, info.name);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER"); // the system's
		final Bundle[] result = new Bundle[1];
		IAccountAuthenticator auth = IAccountAuthenticator.Stub.asInterface(
				Robolectric.buildService(AuthenticatorService.class, bind).create().get().onBind(bind));
		// The response stub captures the result bundle. The in-process call delivers it before
		// addAccount returns, so result[0] is already set.
		auth.addAccount(new IAccountAuthenticatorResponse.Stub() {
			public void onResult(Bundle b) { result[0] = b; }
			public void onRequestContinued() {}
			public void onError(int code, String message) {}
		}, "cz.ixvovo.evito.auth", null, null, new Bundle());
		Intent intent = result[0].getParcelable(AccountManager.KEY_INTENT);
		assertEquals(ActivityLogin.class.getName(), intent.getComponent().getClassName());
	}

	/** The launcher's login form, filled in and sent. */
	private static ActivityLogin form(String email, String password) throws Exception {
		TestSupport.server();
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		((EditText) login.findViewById(R.id.loginEmail)).setText(email);
		((EditText) login.findViewById(R.id.loginPassword)).setText(password);
		// login(null) submits as the button would. The request runs off the main thread, so
		// callers wait for its outcome.
		login.login(null);
		return login;
	}
}
