// Stand-in for the Samsung account sign-in SDK (a sign-in service, not rebuilt here). Enabled, it
// signs in the first Samsung account that the AccountManager holds; disabled, it signs in an
// evaluation user without one. A token is "<account>#<serial>", and a refresh gives a new serial.
package com.samsung.sso_sdk;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

public class SamsungSSO {
    public static final String ACCOUNT_TYPE = "com.osp.app.signin";
    public static final String EVALUATION_ACCOUNT = "evaluation";
    public static final int REQUEST_SIGN_UP = 0x5350;

    private static int sSerial = 0;

    private final SamsungSSOListener mListener;
    private final boolean mEnabled;

    SamsungSSO(SamsungSSOListener listener, String clientId, String clientSecret, String packageName, boolean enabled) {
        mListener = listener;
        mEnabled = enabled;
    }

    /** The device can sign in when the app may read its accounts. */
    public boolean canDoSSO() {
        return mListener.getActivity().checkCallingOrSelfPermission(Manifest.permission.GET_ACCOUNTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasSamsungAccount() {
        return account() != null;
    }

    public void requestAccessToken() {
        String account = account();
        if (account == null) {
            mListener.onFailedLogin("No Samsung account on this device");
        } else {
            mListener.onSuccessfulLogin(account + "#" + (++sSerial));
        }
    }

    /** Gives a fresh token in place of an expired one. */
    public void requestAccessToken(String expiredToken) {
        requestAccessToken();
    }

    public void signUpSamsung() {
        Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
        intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[]{ACCOUNT_TYPE});
        mListener.getActivity().startActivityForResult(intent, REQUEST_SIGN_UP);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SIGN_UP && resultCode == Activity.RESULT_OK) {
            requestAccessToken();
        }
    }

    private String account() {
        if (!mEnabled) {
            return EVALUATION_ACCOUNT;
        }
        Account[] accounts = AccountManager.get(mListener.getActivity()).getAccountsByType(ACCOUNT_TYPE);
        return accounts.length > 0 ? accounts[0].name : null;
    }
}
