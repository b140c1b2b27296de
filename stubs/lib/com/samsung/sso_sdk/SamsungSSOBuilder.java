// Stand-in for the Samsung account sign-in SDK (a sign-in service, not rebuilt here): builds a
// SamsungSSO for one listener.
package com.samsung.sso_sdk;

public class SamsungSSOBuilder {
    private final SamsungSSOListener mListener;
    private String mClientId;
    private String mClientSecret;
    private String mPackageName;

    public SamsungSSOBuilder(SamsungSSOListener listener) {
        mListener = listener;
    }

    public SamsungSSOBuilder clientId(String clientId) {
        mClientId = clientId;
        return this;
    }

    public SamsungSSOBuilder clientSecret(String clientSecret) {
        mClientSecret = clientSecret;
        return this;
    }

    public SamsungSSOBuilder packageName(String packageName) {
        mPackageName = packageName;
        return this;
    }

    /**
     * Disabled, sign-in needs no account on the device (evaluation); enabled, it needs a Samsung
     * account in the AccountManager.
     */
    public SamsungSSO build(boolean enabled) {
        return new SamsungSSO(mListener, mClientId, mClientSecret, mPackageName, enabled);
    }
}
