package cz.ixvovo.eVito.activity;

import static cz.ixvovo.eVito.TestSupport.server;
import static cz.ixvovo.eVito.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ViewFlipper;

import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cz.ixvovo.eVito.EVitoTestRunner;
import cz.ixvovo.eVito.R;

@RunWith(EVitoTestRunner.class)
public class ActivityRegisterTest {

	@Test
	public void registersInThreeStepsThenLogsIn() throws Exception {
		String email = "novak.reg@example.cz";
		final ActivityRegister reg = emailStep(email);
		type(reg, R.id.loginCode, server().lastActivationCode); // as read from the e-mail
		reg.findViewById(R.id.registerNext).performClick();
		// The code check is answered asynchronously, so the details fields are filled only once
		// the flipper shows child 2.
		waitForStep(reg, 2);
		typeDetails(reg);
		// Cancelling the picker leaves the birth date unset, so the next click must stop on the
		// pleaseSetDate toast instead of submitting.
		pickDate(reg).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		reg.findViewById(R.id.registerNext).performClick();
		assertEquals(reg.getString(R.string.pleaseSetDate), ShadowToast.getTextOfLatestToast());
		DatePickerDialog picker = pickDate(reg);
		// DatePicker months are zero-based, so 4 here is the fifth month.
		picker.updateDate(1980, 4, 15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the positive button's date listener run before the form is read by the next
		// click.
		shadowOf(Looper.getMainLooper()).idle();
		reg.findViewById(R.id.registerNext).performClick();
		// Completion is detected by any next activity being started, which is the login form that
		// registration hands back.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(reg).peekNextStartedActivity() != null;
			}
		});
		assertTrue(server().user(email).registered);
		// The login activity is built from that exact intent, so whatever registration put into it
		// drives the automatic login that must end in ActivityMain.
		final ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, shadowOf(reg).getNextStartedActivity()).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Intent next = shadowOf(login).peekNextStartedActivity();
				return next != null && ActivityMain.class.getName().equals(next.getComponent().getClassName());
			}
		});
		// One account of the app's type must exist, named by the registered e-mail.
		assertEquals(email, AccountManager.get(login).getAccountsByType("cz.ixvovo.evito.auth")[0].name);
	}

	@Test
	public void activationLinkOpensCodeStepAndActivates() throws Exception {
		String email = "svoboda.reg@example.cz";
		emailStep(email);
		// \S+ takes the link up to the first whitespace in the mail body; the find() assertion
		// fails the test if the mail carries no evito link.
		Matcher link = Pattern.compile("evito://\\S+").matcher(server().lastActivationMail);
		assertTrue(link.find());
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link.group())).addCategory(Intent.CATEGORY_BROWSABLE);
		// Resolving the browsable VIEW intent through the package manager checks that the manifest
		// routes such a link to ActivityRegister.
		String target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name;
		assertEquals(ActivityRegister.class.getName(), target);
		// Opening the screen with the link alone must fill the code field and move on to step 2
		// without any click.
		ActivityRegister reg = Robolectric.buildActivity(ActivityRegister.class, view).setup().get();
		assertEquals(server().lastActivationCode, ((EditText) reg.findViewById(R.id.loginCode)).getText().toString());
		waitForStep(reg, 2);
		assertTrue(server().user(email).activated);
	}

	@Test
	public void heightWithADecimalCommaIsRefused() throws Exception {
		ActivityRegister reg = emailStep("kral.reg@example.cz");
		type(reg, R.id.loginCode, server().lastActivationCode);
		reg.findViewById(R.id.registerNext).performClick();
		waitForStep(reg, 2);
		typeDetails(reg);
		// Overwrites the valid 180 set by typeDetails, so the comma is the only thing wrong in the
		// form.
		type(reg, R.id.registrationTwoHeightEtx, "175,5");
		reg.findViewById(R.id.registerNext).performClick();
		assertEquals(reg.getString(R.string.heightInvalid), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void plusAddressFromTheSitesActivationLinkRegisters() throws Exception {
		String email = "novak+reg@example.cz";
		server().newUser(email).activationCode = "24681357"; // registration begun on the server's site
		// The address is encoded so its plus sign travels as %2B in the query; the screen never
		// ran the e-mail step here, so both code and address must come from the link.
		final ActivityRegister reg = Robolectric.buildActivity(ActivityRegister.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("evito://activation?code=24681357&mail=" + Uri.encode(email)))).setup().get();
		waitForStep(reg, 2);
		typeDetails(reg);
		DatePickerDialog picker = pickDate(reg);
		picker.updateDate(1980, 4, 15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		reg.findViewById(R.id.registerNext).performClick();
		waitFor(() -> shadowOf(reg).peekNextStartedActivity() != null);
		assertTrue(server().user(email).registered);
	}

	/** From the login form's "create account": the e-mail step, sent; returns at the code step. */
	private static ActivityRegister emailStep(String email) throws Exception {
		server(); // running
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		login.createAccount(null);
		// The intent createAccount started is captured and fed to the registration activity, as
		// the host would launch it.
		ActivityRegister reg = Robolectric.buildActivity(ActivityRegister.class, shadowOf(login).getNextStartedActivity()).setup().get();
		type(reg, R.id.loginEmail, email);
		reg.findViewById(R.id.registerNext).performClick();
		// Child 1 appearing means the server accepted the address and sent the activation mail the
		// tests read.
		waitForStep(reg, 1);
		return reg;
	}

	/**
	 * Polls the root flipper's displayed child index; step numbers are the flipper's child
	 * positions.
	 */
	private static void waitForStep(final ActivityRegister reg, final int step) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ViewFlipper) reg.findViewById(R.id.rootSwitcher)).getDisplayedChild() == step;
			}
		});
	}

	/** The details step filled in, but for the birth date. */
	private static void typeDetails(ActivityRegister reg) {
		type(reg, R.id.registrationTwoNameEtx, "Jan");
		type(reg, R.id.registrationTwoSurnameEtx, "Novák");
		type(reg, R.id.registrationTwoWeightEtx, "80");
		type(reg, R.id.registrationTwoHeightEtx, "180");
		type(reg, R.id.registrationTwoPasswordEtx, "tajne123");
		type(reg, R.id.registrationTwoPasswordCheckEtx, "tajne123");
	}

	private static void type(ActivityRegister reg, int id, String text) {
		((EditText) reg.findViewById(id)).setText(text);
	}

	private static DatePickerDialog pickDate(ActivityRegister reg) {
		// Clicking the date field opens the picker; idling lets the dialog show, so
		// getLatestDialog returns it rather than an older dialog.
		reg.findViewById(R.id.registrationTwoDateCheckEtx).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (DatePickerDialog) ShadowDialog.getLatestDialog();
	}
}
