/*
 * Connects an app to a remote service and wraps its HTTP API. connect first asks the server
 * whether the service is live for the device's country. It then obtains an SSO access token and
 * posts it to the login endpoint, which returns a user id and session token. The connection
 * callback stored by connect is fired at most once, through fetchConnection, on success or on the
 * first reported failure, and is then cleared. Once logged in, execute adds Basic auth and the SDK
 * key to each request, and loadEntity builds entity objects from JSON responses by reflection.
 * Popups are shown with Crouton, and the last one marked important can be shown again through an
 * optional bookmark button.
 */
package com.samsung.carnival.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.samsung.carnival.sdk.entities.Entity;
import com.samsung.carnival.sdk.entities.UnclaimedVirtualPrize;
import com.samsung.carnival.sdk.http.HttpMethod;
import com.samsung.carnival.sdk.http.Request;
import com.samsung.carnival.sdk.http.Response;
import com.samsung.carnival.sdk.http.ResponseError;
import com.samsung.carnival.sdk.views.BookmarkButton;
import com.samsung.carnival.unity.CarnivalBridge;
import com.samsung.sso_sdk.SamsungSSO;
import com.samsung.sso_sdk.SamsungSSOBuilder;
import com.samsung.sso_sdk.SamsungSSOListener;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the HTTP client and the SSO listener, so the SSO result callbacks at the bottom
 * continue the connect flow that authenticate starts.
 */
public class CarnivalApiClient extends ApiClient implements SamsungSSOListener {
    private static final String TAG = "###_CarnivalApiClient";
    private static final String TOKEN_NAME = "carn_token";
    private static final String SAMSUNG_ID = "samsung_id";

    /**
     * Assigned by every constructor, so getInstance returns the most recently constructed client,
     * or null before any construction.
     */
    private static CarnivalApiClient mInstance = null;

    public static CarnivalApiClient getInstance() {
        return mInstance;
    }

    /**
     * Set by connect and cleared by the first fetchConnection call, so any later outcome is
     * dropped until connect is called again.
     */
    private Carnival.ConnectionCallback mConnectionCallback = null;
    /**
     * Reset to false at the start of each availability check and set to true only when the server
     * reports the service as live.
     */
    private boolean available = false;
    private final Carnival.Environment mEnvironment;
    private SamsungSSO mSSO;
    private String mSamsungToken;

    private String mSdkKey;
    private String mSamsungId;
    /**
     * Non-null only after a successful login response; isAuthenticated depends on it, and execute
     * pairs it with mSamsungId as Basic credentials.
     */
    private String mCarnivalToken;
    /**
     * Base URL from the environment; getAbsolutePath joins it to every relative path by plain
     * concatenation.
     */
    private final String API_URL;
    private static final String API_REQUEST_AVAILABILITY = "live";
    private static final String API_REQUEST_LOGIN = "auth/login";

    /**
     * Slug of the activity last loaded by loadCurrentActivity; completeActivity accepts only an
     * activity with this slug and then clears it.
     */
    private String currentQuestSlug;
    private BookmarkButton mBookmarkButton;
    /**
     * Last view recorded as important; the bookmark button shows it again.
     */
    private View mLastImpPopup;
    private Activity mAppActivity;
    Carnival.PopupSize mPopupSize;

    public CarnivalApiClient(Carnival.Environment mode, final String clientId, final String clientSecret, String sdkKey, Activity activity) {
        this(mode,clientId, clientSecret, sdkKey, activity, Carnival.PopupSize.NORMAL);
    }

    /**
     * The activity must be non-null, because the package name for SSO and all popups are taken
     * from it; only sdkKey is checked explicitly.
     */
    public CarnivalApiClient(Carnival.Environment mode, final String clientId, final String clientSecret, String sdkKey, Activity activity, Carnival.PopupSize size) {
        mInstance = this;
        mPopupSize = size;

        // A null SDK key aborts construction with a RuntimeException; every request sends this key
        // once logged in.
        if (sdkKey == null) {
            throw new RuntimeException("SDK KEY cannot be null");
        }

        mSdkKey = sdkKey;
        mAppActivity = activity;
        API_URL = mode.getUrl();
        mEnvironment = mode;
        Log.d(TAG, "Setting Carnival SDK environment to " + mode);


        // SSO is built enabled only outside the EVALUATION environment and only when
        // CarnivalBridge.Testing is off; for example LIVE with Testing false gives true.
        boolean ssoEnabled = mode != Carnival.Environment.EVALUATION;
        mSSO = new SamsungSSOBuilder(this)
            .clientId(clientId)
            .clientSecret(clientSecret)
            .packageName(mAppActivity.getApplicationContext().getPackageName())
            .build(ssoEnabled && !CarnivalBridge.Testing);

    }

    public Carnival.Environment getEnvironment() {
        return mEnvironment;
    }

    public boolean isAuthenticated() {
        return mCarnivalToken != null;
    }

    /**
     * Requires both a live region and a completed login; either alone is not enough for entity
     * calls.
     */
    public boolean isActive() {
        return isAvailable() && isAuthenticated();
    }

    /**
     * Whether service available in region or not.  false returned prior to availability check.
     * @return true if the service is available
     */
    public boolean isAvailable() {
        return available;
    }

    /**
     * Get the unique identifier for user.
     * @return Unique identifier
     */
    public String getCarnivalId() {
        return mSamsungId;
    }

    /**
     * Chooses one of three paths; every path ends in exactly one fetchConnection call, possibly
     * after several asynchronous steps.
     */
    public void connect(final Carnival.ConnectionCallback callback) {
        mConnectionCallback = callback;
        // Testing mode skips the availability check and SSO and logs in directly with a fixed
        // token string.
        if (CarnivalBridge.Testing) {
            //Test Samsung Token
            mSamsungToken = "TEST_SAMSUNG_TOKEN";
            loginToCarnival();
        } else if(mEnvironment == Carnival.Environment.LIVE && !carnival_is_installed()) {
            fetchConnection(null, null, new ResponseError(new Carnival.SdkAccessException("SDK disabled if carnival not installed")));
        } else {
            // checkAvailability calls this callback only when the region is live, so authenticate
            // runs only then; on other outcomes checkAvailability reports the failure itself.
            this.checkAvailability(new Request.ResponseCallback(){
                @Override
                public void onCompleted(Response response) {
                    try {
                        authenticate();
                    } catch (Exception e) {
                        fetchConnection(null, null, new ResponseError(e));
                    }
                }

            });
        }
    }

    private boolean carnival_is_installed() {
        return isPackageInstalled(mAppActivity, Carnival.packageName());
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent; this is logged and
     * turned into false.
     */
    private static boolean isPackageInstalled(Context context, String pkgName) {
        boolean installed;
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "NameNotFoundException: " + e.getLocalizedMessage());
            installed = false;
        }
        return installed;
    }

    public void onDestroy() {
        Crouton.cancelAllCroutons();
    }

    public void onResume() {
    }

    public void onPause() {

    }

    /**
     * The host activity must forward its results here so the SSO client can finish a sign-in it
     * started through another activity.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mSSO.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * requestAccessToken answers asynchronously through onSuccessfulLogin or onFailedLogin. A
     * device without an account fails the connection immediately.
     */
    private void authenticate() {
        if (mSSO.hasSamsungAccount()) {
            mSSO.requestAccessToken();
        } else {
            fetchConnection(null, null, new ResponseError(new Carnival.CarnivalAuthException("Login to Samsung SSO via carnival first")));
        }
    }

    /**
     * Picks the login layout that matches the popup size and records the view as important, so the
     * bookmark button can show it again.
     */
    private void promptToLoginToSamsungAccount() {
        int layout = R.layout.com_samsung_carnival_login_prompt_normal;
        switch (mPopupSize) {
            case SMALL:
                layout = R.layout.com_samsung_carnival_login_prompt_small;
                break;
            case NORMAL:
                layout = R.layout.com_samsung_carnival_login_prompt_normal;
                break;
            case BIG:
                layout = R.layout.com_samsung_carnival_login_prompt_big;
                break;
        }
        View view = mAppActivity.getLayoutInflater().inflate(layout, null);
        view.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                mSSO.signUpSamsung();
            }
        });
        setImportantPopup(view);
        Crouton.make(mAppActivity, view).show();
    }

    /**
     * Set on the first 401 login response and never reset in this class, so the token refresh and
     * retry happens at most once for each client instance.
     */
    boolean checkedForExpiredToken = false;

    private void loginToCarnival() {
        Log.i(TAG, "Login to carnival");
        try {
            // ANDROID_ID is sent as the device id.
            String deviceId = Settings.Secure.getString(mAppActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
            JSONObject bundle = new JSONObject();
            bundle.put("samsung_token", mSamsungToken);
            bundle.put("sdk_api_key", mSdkKey);
            bundle.put("device_id", deviceId);
            // getCountryCode can throw when neither SIM nor network gives a country; the outer
            // catch turns that into a failed connection.
            bundle.put("country_code", getCountryCode());
            bundle.put("language_code", getLanguageCode());
            if(CarnivalBridge.Testing) { //FOR DEBUGGING
                Log.d(TAG, "Samsung token - " + (mSamsungToken != null ? "<set>" : null));
                Log.d(TAG, "SDK_Key - " + (mSdkKey != null ? "<set>" : null));
                Log.d(TAG, "deviceId - " + deviceId);
                Log.d(TAG, "country_code - " + getCountryCode());
                Log.d(TAG, "language_code - " + getLanguageCode());
            }
            post(API_REQUEST_LOGIN, bundle, new Request.ResponseCallback() {
                @Override
                public void onCompleted(Response response) {
                    // Marks a response that started a retry, so the finally block leaves the
                    // callback for the retried login to fire.
                    boolean checkingForExpiredToken = false;
                    ResponseError error = null;
                    String message = null;
                    List<UnclaimedVirtualPrize> unclaimedVirtualPrizes = new ArrayList<UnclaimedVirtualPrize>();
                    try {
                        if (response.isSuccess()) {
                            JSONObject json = response.getJSON();
                            // getString and getJSONArray throw JSONException when a field is
                            // missing, which the catch below turns into a failed connection.
                            mSamsungId = json.getString(SAMSUNG_ID);
                            mCarnivalToken = json.getString(TOKEN_NAME);
                            JSONArray prizes = json.getJSONArray("unclaimed_virtual_prizes");
                            for(int i = 0; i < prizes.length(); i++) {
                                unclaimedVirtualPrizes.add(new UnclaimedVirtualPrize(prizes.getJSONObject(i)));
                            }
                            message = json.getString("welcome_msg");
                            popup(message);
                        } else {
                            if(response.getException() != null) {
                                error = new ResponseError(response.getException());
                            } else {
                                // On the first 401, a new token is requested by passing the old
                                // one. The new token arrives in onSuccessfulLogin, which calls
                                // loginToCarnival again. Because the flag is already set, a second
                                // 401 becomes a plain auth error.
                                if (!checkedForExpiredToken && response.getStatus().getStatusCode() == 401) {
                                    checkingForExpiredToken = true;
                                    checkedForExpiredToken = true;
                                    Log.d(TAG, "Login failed, refreshing token and trying once more");
                                    mSSO.requestAccessToken(mSamsungToken);
                                } else {
                                    error = new ResponseError(new Carnival.CarnivalAuthException("Login request failed"));
                                }
                            }
                        }
                    } catch (Exception e) {
                        error = new ResponseError(e);
                    } finally {
                        // the retried login reports the connection result itself
                        if (!checkingForExpiredToken) {
                            if (error == null) {
                                fetchConnection(message, unclaimedVirtualPrizes, null);
                            } else {
                                fetchConnection(null, null, error);
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            fetchConnection(null, null, new ResponseError(e));
        }
    }

    /**
     * Delivers one result and clears the callback; does nothing when no connect is pending. After
     * a 401 retry, only the second login's result reaches the caller.
     */
    private void fetchConnection(String message, List<UnclaimedVirtualPrize> items, ResponseError error) {
        if (mConnectionCallback != null) {
            mConnectionCallback.onComplete(message, items, error);
            mConnectionCallback = null;
        }
    }

    private boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Tries the SIM country first and falls back to the network country. If both are null or
     * empty, it throws SdkAccessException. Testing mode returns a fixed code.
     */
    private String getCountryCode() throws Carnival.SdkAccessException {
        String location;
        if (CarnivalBridge.Testing) {
            location= "PHL";
        } else {
            TelephonyManager tm = (TelephonyManager) mAppActivity.getSystemService(Context.TELEPHONY_SERVICE);
            location = tm.getSimCountryIso();
            if (isEmpty(location)) {
                location = tm.getNetworkCountryIso();
            }
            if (isEmpty(location)) {
                Log.d(TAG, "Location cannot be determined via SIM or mobile network config");
                throw new Carnival.SdkAccessException("Location cannot be determined via SIM or mobile network config");
            }
        }

        return location;
    }

    /**
     * Returns the three-letter ISO 639-2 code, for example "eng" for an English default locale. It
     * throws MissingResourceException when none exists, which loginToCarnival's catch handles.
     */
    private String getLanguageCode() {
        return Locale.getDefault().getISO3Language();
    }

    /**
     * The given callback runs only when the server answers that the service is live; every other
     * outcome goes straight to fetchConnection.
     */
    public void checkAvailability(final Request.ResponseCallback callback) {
        try {
            available = false;
            // A device that cannot do SSO is rejected before any request; the exception is caught
            // below and reported.
            if (!mSSO.canDoSSO()) {
                throw new Carnival.InvalidDeviceSdkAccessException();
            }
            final String country = getCountryCode();
            get(API_REQUEST_AVAILABILITY + "?country="+country.toUpperCase() , null, new Request.ResponseCallback() {
                @Override
                public void onCompleted(Response response) {
                    ResponseError error = null;
                    try {
                        if (response.isSuccess()) {
                            JSONObject json = response.getJSON();
                            // getBoolean throws when "live" is absent or not a boolean, and that
                            // is reported as an error.
                            boolean isAvailable = json.getBoolean("live");
                            if (isAvailable) {
                                Log.d(TAG, "Service available in " + country);
                                callback.onCompleted(response);
                                available = true;
                            } else {
                                error = new ResponseError(new Carnival.SdkAccessException("SDK is not available for current provider's region"));
                            }
                        } else {
                            if(response.getException() != null) {
                                error = new ResponseError(response.getException());
                            } else {
                                Log.d(TAG, "Service NOT available in " + country);
                                error = new ResponseError(new Carnival.SdkAccessException("SDK is not available for current provider's region"));
                            }
                        }
                    } catch (Exception e) {
                        error = new ResponseError(e);
                    }
                    // On the live path nothing is reported here; the later login step delivers the
                    // connection result.
                    if (error == null) {
                        return;
                    }

                    fetchConnection(null, null, error);
                }
            });
        } catch (Exception e) {
            fetchConnection(null, null, new ResponseError(e));
        }
    }

    /**
     * Loads a single entity. On success it remembers the slug for completeActivity and shows the
     * message as an important popup.
     */
    public void loadCurrentActivity(final Carnival.Callback<com.samsung.carnival.sdk.entities.Activity> callback) {
        loadEntity("activity/current", HttpMethod.GET, false, com.samsung.carnival.sdk.entities.Activity.class, callback, new Carnival.InternalCallback<com.samsung.carnival.sdk.entities.Activity>() {
            @Override
            public void onSuccess(com.samsung.carnival.sdk.entities.Activity response) {
                currentQuestSlug = response.getSlug();
                popup(response.getMessage(), true);
            }

            @Override
            public void onFailure(ResponseError error) {
                // Only a ResponseException with status 500 shows the server's "title" and hides
                // the bookmark. Other exception types are swallowed by the ClassCastException
                // catch, and a missing title is only printed.
                try {
                    Response.ResponseException e = (Response.ResponseException)error.getException();
                    if (e.getStatus().getStatusCode() == 500) {
                        popup(e.getResponse().getString("title"));
                        clearImportantPopup();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ClassCastException e) {}
            }
        });
    }

    /**
     * Rejects a null activity or a slug that differs from the loaded one without any request. For
     * example, current "a" and completing "b" gives InvalidActivityCompletionError to the
     * callback.
     */
    public void completeActivity(final com.samsung.carnival.sdk.entities.Activity activity, final Carnival.Callback<com.samsung.carnival.sdk.entities.Activity> callback) {
        if (currentQuestSlug == null || activity == null || !currentQuestSlug.equals(activity.getSlug())) {
            String slug = activity != null ? activity.getSlug() : "";
            callback.onComplete(null, new ResponseError(new Carnival.InvalidActivityCompletionError("Invalid activity being completed. Current - " + currentQuestSlug + " and being completed - " + slug)));
        } else {
            loadEntity("activity/" + activity.getSlug() + "/complete", HttpMethod.POST, false, com.samsung.carnival.sdk.entities.Activity.class, callback, new Carnival.InternalCallback<com.samsung.carnival.sdk.entities.Activity>() {
                @Override
                public void onSuccess(com.samsung.carnival.sdk.entities.Activity response) {
                    popup(response.getMessage());
                    clearImportantPopup();
                }

                @Override
                public void onFailure(ResponseError error) {}
            });
            // Cleared right after the request is queued, whatever its outcome, so completing the
            // same activity again fails until loadCurrentActivity runs again.
            currentQuestSlug = null;
        }
    }

    /**
     * An empty list returns at once with the same list and no error. Otherwise the list is posted
     * and the response is parsed as a list, because multiple is true.
     */
    public void itemsDelivered(final List<UnclaimedVirtualPrize> items, final Carnival.Callback<List<UnclaimedVirtualPrize>> callback) {
        if (items.isEmpty()) {
            callback.onComplete(items, null);
        } else {
            JSONObject bundle = new JSONObject();
            try {
                bundle.put("unclaimed_virtual_prizes", Entity.convertListToJsonArray(items));
            } catch (JSONException e) {
                fetchConnection(null, null, new ResponseError(e));
            }
            loadEntity("virtual_prizes/claim", HttpMethod.POST, bundle, true, UnclaimedVirtualPrize.class, callback, new Carnival.InternalCallback<List<UnclaimedVirtualPrize>>() {
                @Override
                public void onSuccess(List<UnclaimedVirtualPrize> response) {
                    if (!response.isEmpty()) {
                        // Only the first returned prize's message is shown, and it becomes the
                        // important popup.
                        popup(response.get(0).getMessage(), true);
                    }
                }

                @Override
                public void onFailure(ResponseError error) {}
            });
        }
    }

    /**
     * The entity type must declare a constructor that takes a single JSONObject; reflection
     * failures propagate to loadEntity's catch.
     */
    private <T> T generateEntity(Class<T> type, JSONObject json) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        Constructor<T> ctor = type.getDeclaredConstructor(JSONObject.class);
        return ctor.newInstance(json);
    }

    /**
     * Keeps the array's order; each element must be a JSON object, or getJSONObject throws
     * JSONException.
     */
    private <T> List<T> generateEntityList(Class<T> type, JSONArray array) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException, JSONException {
        List<T> gen = new ArrayList<T>(array.length());
        for (int i = 0; i < array.length(); i++) {
            T o = generateEntity(type, array.getJSONObject(i));
            gen.add(o);
        }
        return gen;
    }

    /**
     * The Crouton is shown first; an important popup is then also stored and makes the bookmark
     * button visible.
     */
    public void popup(String message, boolean isImportant) {
        View view = createPopup(message);
        Crouton.make(mAppActivity, createPopup(message)).show();
        if (isImportant) {
            setImportantPopup(view);
        }
    }

    public void popup(String message) {
        popup(message, false);
    }

    /**
     * Inflates the layout that matches the popup size; the popup's button tries to launch the
     * companion app through Carnival.tryToLaunch.
     */
    private View createPopup(String message) {
        int layout = R.layout.com_samsung_carnival_popup_normal;
        switch (mPopupSize) {
            case SMALL:
                layout = R.layout.com_samsung_carnival_popup_small;
                break;
            case NORMAL:
                layout = R.layout.com_samsung_carnival_popup_normal;
                break;
            case BIG:
                layout = R.layout.com_samsung_carnival_popup_big;
                break;
        }
        View view = mAppActivity.getLayoutInflater().inflate(layout, null);
        TextView tv = (TextView)view.findViewById(R.id.message);
        tv.setText(message);
        view.findViewById(R.id.carnival_button).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Carnival.tryToLaunch(mAppActivity);
                }
            });
        return view;
    }

    private <T, C> void loadEntity(String apiRequest, HttpMethod method, boolean multiple, Class<T> type,  Carnival.Callback<C> callback, final Carnival.InternalCallback<C> internalCallback){
        loadEntity(apiRequest, method, null, multiple, type, callback, internalCallback);
    }

    /**
     * Checks availability first, then authentication; each failure goes to the internal callback
     * and then to the public one. The unchecked casts require C to be List<T> when multiple is
     * true and T otherwise.
     */
    private <T, C> void loadEntity(String apiRequest, HttpMethod method, JSONObject bundle, boolean multiple, Class<T> type, Carnival.Callback<C> callback, final Carnival.InternalCallback<C> internalCallback) {
        if (!isAvailable()) {
            //If SSO is possible the region is not served, otherwise the device is not supported
            Carnival.SdkAccessException e = mSSO.canDoSSO() ? new Carnival.SdkAccessException("SDK is not available for current provider's region") : new Carnival.InvalidDeviceSdkAccessException();
            ResponseError error = new ResponseError(e);
            internalCallback.onFailure(error);
            callback.onComplete(null, error);
        } else if (!isAuthenticated()) {
            ResponseError error = new ResponseError(new Carnival.CarnivalAuthException("The api " + apiRequest + " requires user to be logged in."));
            internalCallback.onFailure(error);
            callback.onComplete(null, error);
        } else {
            Request req = new Request(apiRequest, method, bundle, new Request.ResponseCallback() {
                @SuppressWarnings("unchecked")
                @Override
                public void onCompleted(Response response) {
                    if (response.isSuccess()) {
                        try {
                            if (multiple) {
                                JSONArray array = response.getJSONArray();
                                List<T> entities = generateEntityList(type, array);
                                internalCallback.onSuccess((C)entities);
                                callback.onComplete((C)entities, null);
                            } else {
                                T entity = generateEntity(type, response.getJSON());
                                internalCallback.onSuccess((C)entity);
                                callback.onComplete((C)entity, null);
                            }
                        } catch (Exception e) {
                            ResponseError error = new ResponseError(e);
                            Log.d(TAG, "Error - " + error);
                            internalCallback.onFailure(error);
                            callback.onComplete(null, error);
                        }
                    } else {
                        ResponseError error;
                        if (response.getException() == null) {
                            // A failure without an exception keeps the HTTP status and body, so
                            // callers such as loadCurrentActivity's failure path can read both.
                            error = new ResponseError(response.getStatus(), response.getResult());
                        } else {
                            error = new ResponseError(response.getException());
                        }
                        Log.d(TAG, "Error - " + error);
                        internalCallback.onFailure(error);
                        callback.onComplete(null, error);
                    }
                }
            });
            execute(req);
        }
    }

    @Override
    public void execute(Request request) {
        Request req = new Request(request);
        req.setUrl(getAbsolutePath(req.getUrl()));
        //perform token injection for api calls once logged in to Carnival
        if (isAuthenticated()) {
            // For example, id "u1" and token "t9" encode "u1:t9" in Base64; NO_WRAP keeps line
            // breaks out of the header value.
            String auth = "Basic " + Base64.encodeToString((mSamsungId + ":" + mCarnivalToken).getBytes(), Base64.NO_WRAP);
            req.addHeader("Authorization", auth);
            // GET requests carry the SDK key as a query parameter and POST requests carry it in
            // the body; any other method throws an Error.
            switch(req.getMethod()) {
            case GET:
                Uri url = Uri.parse(req.getUrl());
                url = url.buildUpon().appendQueryParameter("sdk_api_key", mSdkKey).build();
                req.setUrl(url.toString());
                break;
            case POST:
                req.addToBundle("sdk_api_key", mSdkKey);
                break;
            default:
                throw new Error("Unknown http method " + req.getMethod());
            }
        }

        super.execute(req);
    }

    /**
     * Plain concatenation, so the base URL must supply any separator that the relative paths lack.
     */
    private String getAbsolutePath(String path) {
        return API_URL + path;
    }

    public void setPopupSize(Carnival.PopupSize popupSize) {
        mPopupSize = popupSize;
    }

    public Carnival.PopupSize getPopupSize()
    {
        return mPopupSize;
    }

    /**
     * A null button is ignored. The button starts invisible and becomes visible once an important
     * popup is recorded.
     */
    public void initializeBookmark(BookmarkButton tv) {
        if (tv != null) {
            tv.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    showLastImportantPopup();
                }
            });
            mBookmarkButton = tv;
            // The bookmark stays hidden until an important popup is recorded.
            mBookmarkButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the stored view again in a new Crouton; does nothing if no important popup has been
     * recorded.
     */
    public void showLastImportantPopup() {
        if (mLastImpPopup != null) {
            Crouton.make(mAppActivity, mLastImpPopup).show();
        }
    }

    /**
     * A non-null view is stored and shows the bookmark. Null only hides the bookmark and keeps the
     * last stored view, so showLastImportantPopup can still show it.
     */
    private void setImportantPopup(View view) {
        boolean special = view != null;
        if (special) {
            mLastImpPopup = view;
        }
        if (mBookmarkButton != null) {
            mBookmarkButton.setVisibility(special ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void clearImportantPopup() {
        setImportantPopup(null);
    }

    /**
     * Stores the new access token and logs in with it; this runs both for the first token and for
     * the refresh after a 401.
     */
    @Override
    public void onSuccessfulLogin(String accessToken) {
        mSamsungToken = accessToken;
        loginToCarnival();
    }

    @Override
    public void onFailedLogin(String error) {
        Log.d("Carnival/SSO", "Error with SSO - " + error);
        fetchConnection(null, null, new ResponseError(new Carnival.SamsungAuthException(error)));
    }

    @Override
    public Activity getActivity() {
        return mAppActivity;
    }
}
