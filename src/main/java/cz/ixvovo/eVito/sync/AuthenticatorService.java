/*
 * Exposes one AbstractAccountAuthenticator through the service's binder. Adding an account answers
 * with an intent for the login screen, getAuthTokenLabel returns null, and every other operation
 * throws.
 */
package cz.ixvovo.eVito.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import cz.ixvovo.eVito.activity.ActivityLogin;

/**
 * The authenticator of the account type cz.ixvovo.evito.auth, under which the three sync adapters
 * run. A new account is made by logging in; ActivityLogin adds it with addAccountExplicitly.
 */
public class AuthenticatorService extends Service {

	/**
	 * Built in onCreate, which the framework runs before onBind, so onBind never returns from a
	 * null field.
	 */
	private Authenticator mAuthenticator;

	@Override
	public void onCreate() {
		mAuthenticator = new Authenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// getIBinder hands out the authenticator's own binder, and the account manager calls the
		// methods below through it.
		return mAuthenticator.getIBinder();
	}

	private static class Authenticator extends AbstractAccountAuthenticator {
		private final Context mContext;

		public Authenticator(Context context) {
			super(context);
			mContext = context;
		}

		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
				String[] requiredFeatures, Bundle options) {
			// No account is created here. The result carries an intent for the login screen, and
			// the caller's response goes into its extras so the login screen receives it.
			Intent intent = new Intent(mContext, ActivityLogin.class);
			intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
			Bundle bundle = new Bundle();
			// A bundle holding KEY_INTENT tells the account manager to start that activity rather
			// than treat the request as finished.
			bundle.putParcelable(AccountManager.KEY_INTENT, intent);
			return bundle;
		}

		// The app keeps no auth tokens and offers nothing else: the framework reports these as
		// unsupported to the caller.
		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getAuthTokenLabel(String authTokenType) {
			// No token types exist, so no label is given.
			return null;
		}

		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
			throw new UnsupportedOperationException();
		}
	}
}
