/*
 * Signs a user in to the eVito account and either resumes a stored session or performs a fresh
 * server login. A remembered session goes straight to ActivityMain. Otherwise the form's
 * credentials are checked first against the existing Android account and stored password, then
 * validated and sent to LoginUser, whose result code picks the success, failure or error handler.
 * On success the single account of type cz.ixvovo.evito.auth is recreated with sync for three
 * authorities. The static cleanData wipes that account, the stored settings and every local table,
 * and onCreate calls it before an auto-login.
 */
package cz.ixvovo.eVito.activity;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ViewSwitcher;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.ant.smartData.SmartLabDataOneMeasure;
import cz.ixvovo.eVito.common.NotificationCenter;
import cz.ixvovo.eVito.common.StaticSettings;
import cz.ixvovo.eVito.common.Utils;
import cz.ixvovo.eVito.provider.CalendarEventInCalendarMeta;
import cz.ixvovo.eVito.provider.CalendarEventMeta;
import cz.ixvovo.eVito.provider.CalendarEventsDontUseMeta;
import cz.ixvovo.eVito.provider.GlukoMeta;
import cz.ixvovo.eVito.provider.HRMMeta;
import cz.ixvovo.eVito.provider.NoteMeta;
import cz.ixvovo.eVito.provider.OkolnostMereniMeta;
import cz.ixvovo.eVito.provider.PedoMeta;
import cz.ixvovo.eVito.provider.TonoMeta;
import cz.ixvovo.eVito.provider.TrackMeta;
import cz.ixvovo.eVito.provider.UserDeviceMeta;
import cz.ixvovo.eVito.provider.WeightMeta;
import cz.ixvovo.eVito.serverData.LoginUser;
import cz.ixvovo.eVito.supportStructures.UserLogInData;
import cz.ixvovo.eVito.view.ToggleSwitcher;

public class ActivityLogin extends AccountAuthenticatorActivity {
	/**
	 * Rebuilt from the two text fields on every login call; the success handler reads the same
	 * object after the asynchronous server reply.
	 */
	private UserLogInData currentData;
    public static final String PARAM_USERNAME = "username";
    public static final String PARAM_PASSWORD = "password";
    public static final String PARAM_CONFIRMCREDENTIALS = "confirmCredentials";
    public static final String PARAM_AUTHTOKEN_TYPE = "authtokenType";
    private AccountManager accMgr;
    private ViewSwitcher mRootSwitcher;
    private ToggleSwitcher mSwitcher;
    public static final int LOGOUT_RESULT = -1;
    public static final int FINISH = -2;
    /**
     * Request code for starting ActivityMain through the offline shortcut in login.
     */
    public static final int LOGOUT_CODE = Integer.MAX_VALUE - 1;
    /**
     * Settings key for the remember-me switch, shared by onCreate, login, onResume, logInSuccess
     * and cleanData.
     */
    private final static String IS_CHECKED_CODE = "isChecked";


	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Launching with an "email" extra forces a fresh login with the supplied credentials, even
        // when a session is remembered.
        boolean hasExtra = getIntent() != null && getIntent().getStringExtra("email") != null;
        Utils.lockScreenRotation(this);
        // Skips the form only when a user id is stored (not -1), remember-me is on, and no
        // credentials were passed in.
        if (StaticSettings.getUserID() != -1 && StaticSettings.getBooleanValue(IS_CHECKED_CODE) && !hasExtra) {
            startActivity(new Intent(this, ActivityMain.class));
            finish();
        } else {
            setContentView(R.layout.login);
            mRootSwitcher = (ViewSwitcher) findViewById(R.id.rootSwitcher);
            mSwitcher = (ToggleSwitcher) findViewById(R.id.loginSwitcher);
            accMgr = AccountManager.get(this);
            if (hasExtra) {
                // Wipes the previous user's account and data before logging in as the supplied
                // user.
                cleanData();
                EditText editPass = (EditText) findViewById(R.id.loginPassword);
                EditText editUser = (EditText) findViewById(R.id.loginEmail);
                editPass.setText(getIntent().getStringExtra("pass"));
                editUser.setText(getIntent().getStringExtra("email"));
                // Runs the same path as the login button, using the values just put into the
                // fields.
                login(null);
            }
        }
	}

    public void checked(View v) {
        mSwitcher.setChecked(!mSwitcher.getChecked());
    }

    public void createAccount(View v) {
        Intent viewIntent = new Intent(this, ActivityRegister.class);
        startActivity(viewIntent);
        finish();
    }

    public void login(View v) {
        EditText editPass = (EditText) findViewById(R.id.loginPassword);
        EditText editUser = (EditText) findViewById(R.id.loginEmail);
        currentData = new UserLogInData(editUser.getText().toString(), editPass.getText().toString());
        if (accMgr.getAccountsByType("cz.ixvovo.evito.auth").length != 0) {
            Account acc = accMgr.getAccountsByType("cz.ixvovo.evito.auth")[0];
            if (acc.name.equals(currentData.UserName) && currentData.Password.length() > 0 && currentData.Password.equals(StaticSettings.getPass())) {
                StaticSettings.setBooleanValue(IS_CHECKED_CODE, mSwitcher.getChecked());
                startActivityForResult(new Intent(this, ActivityMain.class), LOGOUT_CODE);
                return;
            }
        }
        // The toast has already been shown by validateInputs, so only the wait screen is dismissed
        // here.
        if (!validateInputs())
            NotificationCenter.INSTANCE.hideWaitScreen();
        else {
            // Switches to the second child of the root switcher while the request is in progress;
            // every handler switches back to child 0.
            mRootSwitcher.setDisplayedChild(1);
            // Anonymous subclass that maps the server result code to a handler. For example, 1
            // calls logInSuccess, -1 calls logInFailure and -999 calls logInError; any other code
            // leaves the second child showing.
            LoginUser user = new LoginUser() {
                @Override
                protected void resultLogIn(int result) {
                    // -1: wrong credentials, 1: success, -999: operation error
                    switch (result) {
                        case -1:
                            logInFailure();
                            break;
                        case 1:
                            logInSuccess();
                            break;
                        case -999:
                            logInError();
                            break;
                    }
                }
            };
            user.startLogIn(currentData);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onCreate, so the stored email replaces whatever onCreate put in this
        // field.
        EditText editUser = (EditText) findViewById(R.id.loginEmail);
        editUser.setText(StaticSettings.getEmail());
        mSwitcher.setChecked(StaticSettings.getChecked(IS_CHECKED_CODE));
    }

    private void logInSuccess() {
        // Any existing account is taken down first: pending sync is cancelled, the periodic syncs
        // are removed, and the account is removed. This keeps a single account of this type.
        if (accMgr.getAccountsByType("cz.ixvovo.evito.auth").length != 0) {
            Account acc = accMgr.getAccountsByType("cz.ixvovo.evito.auth")[0];
            ContentResolver.cancelSync(acc, null);
            ContentResolver.removePeriodicSync(acc, CalendarContract.AUTHORITY, new Bundle());
            ContentResolver.removePeriodicSync(acc, eVitoApp.getAppContext().getString(R.string.authorityant), new Bundle());
            ContentResolver.removePeriodicSync(acc, eVitoApp.getAppContext().getString(R.string.authority), new Bundle());
            accMgr.removeAccount(acc, null, null);
        }
        // The password is stored as the account password; the same string later serves as the
        // offline shortcut's comparison value.
        final Account account = new Account(currentData.UserName, "cz.ixvovo.evito.auth");
        accMgr.addAccountExplicitly(account, currentData.Password, null);
        // Each of the three authorities gets the same four steps: mark it syncable, enable
        // automatic sync, request an immediate sync, and schedule a periodic sync every 900
        // seconds, which is 15 minutes.
        ContentResolver.setIsSyncable(account, CalendarContract.AUTHORITY, 1);
        ContentResolver.setSyncAutomatically(account, CalendarContract.AUTHORITY, true);
        ContentResolver.requestSync(account, CalendarContract.AUTHORITY, new Bundle());
        ContentResolver.addPeriodicSync(account, CalendarContract.AUTHORITY, new Bundle(), 900L);
        ContentResolver.setIsSyncable(account, eVitoApp.getAppContext().getString(R.string.authorityant), 1);
        ContentResolver.setSyncAutomatically(account, eVitoApp.getAppContext().getString(R.string.authorityant), true);
        ContentResolver.requestSync(account, eVitoApp.getAppContext().getString(R.string.authorityant), new Bundle());
        ContentResolver.addPeriodicSync(account, eVitoApp.getAppContext().getString(R.string.authorityant), new Bundle(), 900L);
        ContentResolver.setIsSyncable(account, eVitoApp.getAppContext().getString(R.string.authority), 1);
        ContentResolver.setSyncAutomatically(account, eVitoApp.getAppContext().getString(R.string.authority), true);
        ContentResolver.requestSync(account, eVitoApp.getAppContext().getString(R.string.authority), new Bundle());
        ContentResolver.addPeriodicSync(account, eVitoApp.getAppContext().getString(R.string.authority), new Bundle(), 900L);
        final Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, currentData.UserName);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "cz.ixvovo.evito.auth");
        intent.putExtra(AccountManager.KEY_AUTHTOKEN, "cz.ixvovo.evito.auth");
        // Must be set before finish, because AccountAuthenticatorActivity delivers this bundle to
        // the AccountManager caller when the activity finishes.
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);
        // Saves the email and password that the onResume prefill and the offline shortcut in login
        // read later.
        StaticSettings.setEmail(currentData.UserName);
        StaticSettings.setPass(currentData.Password);
        StaticSettings.setBooleanValue(IS_CHECKED_CODE, mSwitcher.getChecked());
        StaticSettings.setBooleanValue(ActivityRoot.LOGOUT, false);
        startActivity(new Intent(this, ActivityMain.class));
        ((EditText) findViewById(R.id.loginPassword)).setText("");
        Log.e(null, "Login succes");
        finish();
        mRootSwitcher.setDisplayedChild(0);
    }


    private void logInFailure() {
        NotificationCenter.INSTANCE.hideWaitScreen();
        NotificationCenter.INSTANCE.showSimpleToast(getString(R.string.logInWrongCredentials));
        // Clearing the stored password stops the offline shortcut from accepting the rejected
        // credentials.
        EditText editPass = (EditText) findViewById(R.id.loginPassword);
        StaticSettings.setPass("");
        editPass.setText("");
        mRootSwitcher.setDisplayedChild(0);
    }

    private void logInError() {
        NotificationCenter.INSTANCE.hideWaitScreen();
        NotificationCenter.INSTANCE.showSimpleToast(getString(R.string.operationError));
        EditText editPass = (EditText) findViewById(R.id.loginPassword);
        StaticSettings.setPass("");
        editPass.setText("");
        mRootSwitcher.setDisplayedChild(0);
    }

	private Boolean validateInputs() {
        Boolean disp;
        // The non-short-circuit & evaluates both trims. For example, a username of "   " trims to
        // length 0, so the empty-fields message is shown.
        if (!((currentData.UserName.trim().length() > 0) & (currentData.Password.trim().length() > 0))) {
            NotificationCenter.INSTANCE.showSimpleToast(getString(R.string.logInValidationEmpty));
            disp = false;
        } else if (!(Patterns.EMAIL_ADDRESS.matcher(currentData.UserName).matches())) {
            NotificationCenter.INSTANCE.showSimpleToast(getString(R.string.createValidationEmail));
            disp = false;
        } else if (currentData.Password == null || currentData.Password.length() < 6) {
            NotificationCenter.INSTANCE.showSimpleToast(getString(R.string.createValidationSpecial));
            disp = false;
        } else disp = true;
        return disp;
    }

    /**
     * Static and built on the application context, so it can run without a live activity instance.
     */
    public static void cleanData() {
        AccountManager accMgr = AccountManager.get(eVitoApp.getAppContext());
        // Takes down sync and the account in the same order as logInSuccess.
        if (accMgr.getAccountsByType("cz.ixvovo.evito.auth").length != 0) {
            Account acc = accMgr.getAccountsByType("cz.ixvovo.evito.auth")[0];
            ContentResolver.cancelSync(acc, null);
            ContentResolver.removePeriodicSync(acc, CalendarContract.AUTHORITY, new Bundle());
            ContentResolver.removePeriodicSync(acc, eVitoApp.getAppContext().getString(R.string.authorityant), new Bundle());
            ContentResolver.removePeriodicSync(acc, eVitoApp.getAppContext().getString(R.string.authority), new Bundle());
            accMgr.removeAccount(acc, null, null);
        }
        StaticSettings.cleanUserDetails();
        // Empty sync keys mean no previous sync is recorded for the next user.
        StaticSettings.setStringValue("lastSyncDateKey", "");
        StaticSettings.setStringValue("lastSyncOkolnostiDateKey", "");
        StaticSettings.setStringValue("lastSyncTrackKey", "");
        StaticSettings.setStringValue("lastSyncCalendarKey", "");
        StaticSettings.setBooleanValue("calendarInserted", false);
        StaticSettings.setUserID(-1);
        StaticSettings.setPass("");
        StaticSettings.setEmail("");
        // Remember-me is reset to on, and the logout flag is cleared.
        StaticSettings.setBooleanValue(IS_CHECKED_CODE, true);
        StaticSettings.setBooleanValue(ActivityRoot.LOGOUT, false);
        StaticSettings.setBooleanValue("firstRun", false);
        // 15 * 60 = 900 seconds, the same interval used for the periodic syncs in logInSuccess.
        StaticSettings.setIntegerValue(eVitoApp.getAppContext().getString(R.string.syncPeriodKey), 15 * 60);
        // Deletes all locally stored measurements, tracks, calendar events, devices and notes so
        // that none carry over to the next account.
        WeightMeta.deleteAll(eVitoApp.getResolver());
        TonoMeta.deleteAll(eVitoApp.getResolver());
        PedoMeta.deleteAll(eVitoApp.getResolver());
        GlukoMeta.deleteAll(eVitoApp.getResolver());
        OkolnostMereniMeta.deleteAll(eVitoApp.getResolver());
        SmartLabDataOneMeasure.deleteAll(eVitoApp.getResolver());
        TrackMeta.deleteTracks(eVitoApp.getResolver());
        CalendarEventMeta.deleteAll(eVitoApp.getResolver());
        CalendarEventInCalendarMeta.deleteAll(eVitoApp.getResolver());
        CalendarEventsDontUseMeta.deleteAll(eVitoApp.getResolver());
        HRMMeta.deleteAll();
        UserDeviceMeta.deleteAll();
        NoteMeta.deleteAllData();
    }
}
