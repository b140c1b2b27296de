// Stand-in for the Samsung account sign-in SDK (a sign-in service, not rebuilt here): the
// listener that receives the outcome of a sign-in.
package com.samsung.sso_sdk;

import android.app.Activity;

public interface SamsungSSOListener {
    void onSuccessfulLogin(String accessToken);

    void onFailedLogin(String error);

    Activity getActivity();
}
