/*
 * Each AccountManager request that needs user input returns a bundle whose KEY_INTENT opens
 * AuthenticatorActivity, with the caller's response object attached by activityBundle. Which case
 * the activity handles depends on the extras. A confirm carries the username with
 * PARAM_CONFIRMCREDENTIALS true, an update carries the username with it false, and an add carries
 * neither. getAuthToken answers directly when a password is stored and otherwise asks for sign-in
 * the same way.
 */
package com.motorola.ptt.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.motorola.ptt.R;
import com.motorola.ptt.accounts.NdmAccount;

/**
 * Authenticator for the "com.motorola.ptt.Account" type. Adding, confirming and updating an
 * account all go to AuthenticatorActivity; the only token type is "com.motorola.ptt", and its
 * token is the stored password (as AuthenticatorActivity.finishLogin hands it out).
 */
public class Authenticator extends AbstractAccountAuthenticator {

    /**
     * The only token type accepted by getAuthToken and labelled by getAuthTokenLabel.
     */
    private static final String AUTHTOKEN_TYPE = "com.motorola.ptt";

    private final Context mContext;

    public Authenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
            String authTokenType, String[] requiredFeatures, Bundle options) {
        // No username: AuthenticatorActivity treats it as a new account.
        Intent intent = new Intent(mContext, AuthenticatorActivity.class);
        intent.putExtra(NdmAccount.PARAM_AUTHTOKEN_TYPE, authTokenType);
        return activityBundle(intent, response);
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
            Bundle options) {
        Intent intent = new Intent(mContext, AuthenticatorActivity.class);
        intent.putExtra(NdmAccount.PARAM_USERNAME, account.name);
        intent.putExtra(NdmAccount.PARAM_CONFIRMCREDENTIALS, true);
        return activityBundle(intent, response);
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        Intent intent = new Intent(mContext, AuthenticatorActivity.class);
        intent.putExtra(NdmAccount.PARAM_USERNAME, account.name);
        intent.putExtra(NdmAccount.PARAM_AUTHTOKEN_TYPE, authTokenType);
        intent.putExtra(NdmAccount.PARAM_CONFIRMCREDENTIALS, false);
        return activityBundle(intent, response);
    }

    /**
     * Any other token type gets a bundle carrying KEY_ERROR_MESSAGE, with no token and no intent.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        Bundle result = new Bundle();
        if (!AUTHTOKEN_TYPE.equals(authTokenType)) {
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
            return result;
        }
        // The stored password itself is returned as the token, along with the account's name and
        // type.
        String password = AccountManager.get(mContext).getPassword(account);
        if (password != null) {
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, password);
            return result;
        }
        // no password stored: the user has to sign in again
        Intent intent = new Intent(mContext, AuthenticatorActivity.class);
        intent.putExtra(NdmAccount.PARAM_USERNAME, account.name);
        intent.putExtra(NdmAccount.PARAM_AUTHTOKEN_TYPE, authTokenType);
        return activityBundle(intent, response);
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // Any other type has no label, so null is returned.
        return AUTHTOKEN_TYPE.equals(authTokenType) ? mContext.getString(R.string.app_name) : null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
            String[] features) {
        // The answer is always false, whatever features are asked for.
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    /**
     * Attaching the response object to the intent lets AuthenticatorActivity report its result
     * back to the AccountManager caller.
     */
    private static Bundle activityBundle(Intent intent, AccountAuthenticatorResponse response) {
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }
}
