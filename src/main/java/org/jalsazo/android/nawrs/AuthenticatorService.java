/*
 * Connects the system account manager to an authenticator that acts on only one request, adding an
 * account. For that request it returns an intent for the login screen rxsem, carrying the response
 * object. Each other request shown returns null. The authenticator is built in onCreate, and
 * onBind hands out its binder.
 */
package org.jalsazo.android.nawrs;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The account authenticator of the account type app_name (xml/authenticator), so that rxsem and
 * SignupActivity can add their Android account. Adding an account from the system settings opens
 * the login screen rxsem, which answers through the authenticator response.
 */
public class AuthenticatorService extends Service {
	/**
	 * Set in onCreate. Android calls onCreate before onBind, so onBind never sees null here.
	 */
	private Authenticator authenticator;

	@Override
	public void onCreate() {
		super.onCreate();
		authenticator = new Authenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The account manager talks to the authenticator through this binder, not through the
		// service itself.
		return authenticator.getIBinder();
	}

	private static class Authenticator extends AbstractAccountAuthenticator {
		private Context context;

		public Authenticator(Context context) {
			super(context);
			this.context = context;
		}

		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
				String authTokenType, String[] requiredFeatures, Bundle options) {
			// Returning KEY_INTENT instead of account data makes the account manager launch this
			// activity. The response extra lets rxsem report the added account, or a cancel, back
			// to the caller.
			Intent intent = new Intent(context, rxsem.class);
			intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
			Bundle bundle = new Bundle();
			bundle.putParcelable(AccountManager.KEY_INTENT, intent);
			return bundle;
		}

		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
			// Editing properties, confirming credentials, tokens, credential updates and features
			// all return null, so none of them is supported.
			return null;
		}

		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
				Bundle options) {
			return null;
		}

		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
				String authTokenType, Bundle options) {
			return null;
		}

		@Override
		public String getAuthTokenLabel(String authTokenType) {
			return null;
		}

		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
				String authTokenType, Bundle options) {
			return null;
		}

		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
				String[] features) {
			return null;
		}
	}
}
