/*
 * Calls the app's authenticator service directly and synchronously on the calling thread, whereas
 * the platform runs these requests asynchronously.
 */
package com.motorola.ptt.host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the system's account manager service, in the part that Robolectric leaves undone: it
 * asks the authenticator that the app declares for adding an account, confirming and updating its
 * credentials, and starts the activity the authenticator returns, as the system does. Everything
 * else stays with Robolectric's own account manager.
 */
@Implements(AccountManager.class)
public class HostAccountManager extends ShadowAccountManager {

    private interface Request {
        void send(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response)
                throws RemoteException;
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> addAccount(final String accountType, final String authTokenType,
            final String[] requiredFeatures, final Bundle options, Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        return ask(activity, callback, handler, (a, r) -> a.addAccount(r, accountType, authTokenType,
                requiredFeatures, options == null ? new Bundle() : options));
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> confirmCredentials(final Account account, final Bundle options,
            Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        return ask(activity, callback, handler, (a, r) -> a.confirmCredentials(r, account, options));
    }

    @Implementation
    protected AccountManagerFuture<Bundle> updateCredentials(final Account account, final String authTokenType,
            final Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        return ask(activity, callback, handler, (a, r) -> a.updateCredentials(r, account, authTokenType, options));
    }

    private AccountManagerFuture<Bundle> ask(Activity activity, AccountManagerCallback<Bundle> callback,
            Handler handler, Request request) {
        final Bundle[] result = new Bundle[1];
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("android.accounts.AccountAuthenticator").setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveService(bind, 0);
        try {
            bind.setClassName(app, info.serviceInfo.name);
            IBinder binder = Robolectric.buildService(
                    Class.forName(info.serviceInfo.name).asSubclass(android.app.Service.class), bind)
                    .create().get().onBind(bind);
            request.send(IAccountAuthenticator.Stub.asInterface(binder), new IAccountAuthenticatorResponse.Stub() {
                public void onResult(Bundle value) {
                    result[0] = value;
                }

                public void onRequestContinued() {
                }

                // An error comes back as a bundle holding the code and message, whereas the
                // platform's getResult throws an exception.
                public void onError(int code, String message) {
                    result[0] = new Bundle();
                    result[0].putInt(AccountManager.KEY_ERROR_CODE, code);
                    result[0].putString(AccountManager.KEY_ERROR_MESSAGE, message);
                }
            });
        } catch (ReflectiveOperationException | RemoteException e) {
            throw new IllegalStateException(e);
        }
        Intent next = result[0] == null ? null : result[0].getParcelable(AccountManager.KEY_INTENT, Intent.class);
        if (next != null && activity != null) {
            activity.startActivity(next);
        }
        AccountManagerFuture<Bundle> future = new AccountManagerFuture<Bundle>() {
            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }

            public boolean isCancelled() {
                return false;
            }

            public boolean isDone() {
                return true;
            }

            public Bundle getResult() {
                return result[0];
            }

            // The timeout is ignored, since the future is already done when returned; given an
            // activity, the platform's future waits for that activity instead of returning the
            // bundle holding its intent.
            public Bundle getResult(long timeout, TimeUnit unit) {
                return result[0];
            }
        };
        if (callback != null) {
            new Handler(handler == null ? app.getMainLooper() : handler.getLooper())
                    .post(() -> callback.run(future));
        }
        return future;
    }
}
