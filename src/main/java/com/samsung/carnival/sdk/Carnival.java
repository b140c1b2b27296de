/*
 * Holds the SDK's shared types: callback interfaces, server base URLs per environment, popup
 * sizes, and the exception hierarchy rooted at CarnivalException. isInstalled and tryToLaunch both
 * use the fixed id from packageName(); tryToLaunch opens the Carnival app when isInstalled finds
 * it and otherwise opens its store page. SdkAccessException and AuthException split failures into
 * device and sign-in problems, while InternalException wraps unexpected exceptions.
 */
package com.samsung.carnival.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.samsung.carnival.sdk.entities.UnclaimedVirtualPrize;
import com.samsung.carnival.sdk.http.ResponseError;

import java.util.List;

public class Carnival {

    /**
     * Reports success and failure through two separate methods, while the public Callback below
     * passes the result and the error to a single method.
     */
    interface InternalCallback<E> {
        void onSuccess(E object);

        void onFailure(ResponseError error);
    }

    public interface Callback<E> {
        void onComplete(E object, ResponseError error);
    }

    /**
     * Delivers a name and a list of unclaimed prizes together with any error.
     */
    public interface ConnectionCallback {
        void onComplete(String name, List<UnclaimedVirtualPrize> prize, ResponseError error);
    }


    /**
     * Server environments.
     */
    public static enum Environment {
        /**
         * Each constant stores the base URL of its server, which getUrl returns.
         */
        EVALUATION("http://sdk-evaluation.example:13724/sdk/"),
        QA("http://sdk-qa.example:13724/sdk/"),
        STAGING("http://sdk-staging.example/sdk/"),
        LIVE("http://api.sdk.example/sdk/");

        private final String mUrl;

        public String getUrl() {
            return mUrl;
        }

        Environment(String url) {
            mUrl = url;
        }
    }

    /**
     * This fixed id drives both the install check and the launch or store lookup.
     */
    public static String packageName() {
        return "com.samsung.carnival";
    }

    /**
     * Check is Carnival app installed on the current device.
     *
     * @param context Android application context
     * @return true if Carnival app is installed
     */
    public static boolean isInstalled(Context context) {
        // getPackageInfo throws NameNotFoundException when the package is absent, and the catch
        // leaves this false.
        boolean installed = false;
        try {
            PackageManager pm = context.getPackageManager();
            pm.getPackageInfo(packageName(), PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return installed;
    }

    /**
     * Download Carnival from the store or launch it.
     *
     * @param context Android application context
     */
    public static void tryToLaunch(Context context) {
        if (Carnival.isInstalled(context)) {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(Carnival.packageName());
            context.startActivity(launchIntent);
        } else {
            String store = "market://details?id=";
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity
            // context, such as the application context the docs ask for.
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            installIntent.setData(Uri.parse(store + Carnival.packageName()));
            context.startActivity(installIntent);
        }
    }

    public enum PopupSize {
        SMALL, NORMAL, BIG;
    }

    /**
     * Base class for all exceptions thrown on SDK level.
     */
    public static class CarnivalException extends Exception {

        public CarnivalException(String detailMessage) {
            super(detailMessage);
        }

        public CarnivalException(Exception ex) {
            super(ex);
        }

        public CarnivalException() {
            super();
        }
    }

    /**
     * SDK use failure.
     */
    public static class SdkAccessException extends CarnivalException {

        SdkAccessException(String detailMessage) {
            super(detailMessage);
        }

        SdkAccessException(Exception ex) {
            super(ex);
        }
    }

    /**
     * Device is not suitable for SDK use.
     */
    public static class InvalidDeviceSdkAccessException extends SdkAccessException {

        InvalidDeviceSdkAccessException(String detailMessage) {
            super(detailMessage);
        }

        InvalidDeviceSdkAccessException(Exception ex) {
            super(ex);
        }

        /**
         * Used when no cause is given, supplying a default message.
         */
        InvalidDeviceSdkAccessException() {
            this("SDK is unable on this device.");
        }
    }

    /**
     * Authorization failure.
     */
    public static class AuthException extends CarnivalException {
        AuthException(String detailMessage) {
            super(detailMessage);
        }

        AuthException(Exception ex) {
            super(ex);
        }
    }

    /**
     * Samsung account authorization failure.
     */
    public static class SamsungAuthException extends AuthException {

        SamsungAuthException(String detailMessage) {
            super(detailMessage);
        }

        SamsungAuthException(Exception ex) {
            super(ex);
        }
    }

    /**
     * Carnival user authorization failure.
     */
    public static class CarnivalAuthException extends AuthException {

        CarnivalAuthException(String detailMessage) {
            super(detailMessage);
        }

        CarnivalAuthException(Exception ex) {
            super(ex);
        }
    }


    /**
     * When SDK internal error occurs.
     */
    public static class InternalException extends CarnivalException {
        /**
         * Wraps any exception that is not already part of this hierarchy.
         */
        public InternalException(Exception ex) {
            super(ex);
        }
    }

    /**
     * When activity is not completed properly.
     */
    public static class InvalidActivityCompletionError extends CarnivalException {
        public InvalidActivityCompletionError(String detailMessage) {
            super(detailMessage);
        }
    }
}
