package com.motorola.ptt.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service the account manager binds for the "com.motorola.ptt.Account" type.
 */
public class AuthenticationService extends Service {

    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
