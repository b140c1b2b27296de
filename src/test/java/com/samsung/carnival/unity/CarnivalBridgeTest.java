/*
 * Tests the static Unity bridge over CarnivalApiClient against a local CarnivalServer that holds
 * users, prizes and activities and logs each request as method plus path. Bridge calls answer
 * through UnityPlayer.messages and the last-error, last-message and last-dict getters. Work runs
 * off the test thread, so tests poll with await, which idles the main looper between checks. setUp
 * resets the bridge's static fields by reflection and sets the SIM country and accounts permission
 * that connect's availability checks read.
 */
package com.samsung.carnival.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.carnival.sdk.Carnival;
import com.samsung.carnival.sdk.CarnivalApiClient;
import com.samsung.carnival.sdk.R;
import com.samsung.carnival.sdk.views.BookmarkButton;
import com.samsung.sso_sdk.SamsungSSO;
import com.unity3d.player.UnityPlayer;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.CarnivalServer;

@RunWith(RobolectricTestRunner.class)
public class CarnivalBridgeTest {
    /**
     * One app key is shared by the server and every Initalize call, so the client's requests match
     * the server's key.
     */
    private static final String KEY = "app-key";

    private CarnivalServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The server is given the region PH, and the SIM country set below, ph, matches it. The
        // region failure in connectFailures changes exactly that value.
        server = new CarnivalServer(KEY, "PH").start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("ph");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        UnityPlayer.messages.clear();
        // Static fields survive between tests in one JVM, so each named field is nulled and
        // Testing is cleared first. Renaming one of these fields makes getDeclaredField throw
        // NoSuchFieldException.
        for (String name : new String[]{"LastDict", "LastError", "LastMessage", "UnclaimedPrizes", "activity", "client"}) {
            Field field = CarnivalBridge.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        CarnivalBridge.Testing = false;
    }

    @After
    public void tearDown() {
        Crouton.cancelAllCroutons();
        server.stop();
    }

    @Test
    public void initializeChoosesTheEnvironment() {
        Carnival.Environment[] expected = {Carnival.Environment.EVALUATION, Carnival.Environment.STAGING,
                Carnival.Environment.LIVE, Carnival.Environment.EVALUATION};
        // Codes 0, 1 and 2 choose evaluation, staging and live, and the unlisted code 7 falls back
        // to evaluation. Every call reports INT_InitComplete.
        int[] env = {0, 1, 2, 7};
        for (int i = 0; i < env.length; i++) {
            CarnivalBridge.Initalize(env[i], false, KEY, "client", "secret", activity);
            assertEquals(expected[i], CarnivalBridge.client.getEnvironment());
        }
        assertEquals(Arrays.asList("INT_InitComplete", "INT_InitComplete", "INT_InitComplete", "INT_InitComplete"),
                UnityPlayer.messages);
    }

    @Test
    public void connectLogsInAndHandsOverThePrizes() throws Exception {
        server.addUser(SamsungSSO.EVALUATION_ACCOUNT, "sam-1").prize("p1", "Gold", "Gold won");
        connect();
        // Prizes reach Unity before login is announced, and the welcome text is also the first
        // popup shown.
        assertEquals(Arrays.asList("INT_InitComplete", "INT_RecievedUnclaimedPrizes", "INT_LoggedIn"), UnityPlayer.messages);
        assertEquals("Welcome back, sam-1!", CarnivalBridge.GetLastMessage());
        JSONObject prize = new JSONObject(CarnivalBridge.GetLastDict()).getJSONObject("p1");
        assertEquals("Gold", prize.getString("name"));
        assertEquals("Gold won", prize.getString("message"));
        assertTrue(CarnivalBridge.client.isActive());
        assertEquals("Welcome back, sam-1!", shownPopups().get(0));
    }

    @Test
    public void connectRetriesOnceAfterAnExpiredToken() throws Exception {
        server.addUser(SamsungSSO.EVALUATION_ACCOUNT, "sam-1");
        // With one revoked token, the login is retried once and succeeds, so auth/login appears
        // twice after the availability GET.
        server.revokeNextTokens(SamsungSSO.EVALUATION_ACCOUNT, 1);
        connect();
        assertEquals("INT_LoggedIn", last());
        assertEquals(Arrays.asList("GET live", "POST auth/login", "POST auth/login"), server.requests);

        // With two revoked tokens the single retry is used up, and Unity gets INT_OnError with the
        // login failure.
        server.revokeNextTokens(SamsungSSO.EVALUATION_ACCOUNT, 2);
        connect();
        assertEquals("INT_OnError", last());
        assertEquals("Failed to connect to Carnival. Details: Login request failed", CarnivalBridge.GetLastError());
    }

    @Test
    public void testingConnectsWithTheTestTokenAndNoAvailabilityCheck() {
        server.addUser("TEST_SAMSUNG_TOKEN", "tester");
        // In testing mode only the login request is sent, with no GET live, and the client never
        // becomes available.
        CarnivalBridge.Initalize(0, true, KEY, "client", "secret", activity);
        CarnivalBridge.Connect(activity);
        await(() -> UnityPlayer.messages.contains("INT_LoggedIn"));
        assertEquals(Arrays.asList("POST auth/login"), server.requests);
        assertFalse(CarnivalBridge.client.isAvailable());
    }

    @Test
    public void connectFailuresReachUnityAsErrors() throws Exception {
        // Each failing check gives its own detail: accounts permission denied, a SIM country
        // outside the server's region, then an empty SIM country.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.GET_ACCOUNTS);
        connect();
        assertEquals("Failed to connect to Carnival. Details: SDK is unable on this device.", CarnivalBridge.GetLastError());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);

        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        connect();
        assertEquals("Failed to connect to Carnival. Details: SDK is not available for current provider's region",
                CarnivalBridge.GetLastError());

        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("");
        connect();
        assertTrue(CarnivalBridge.GetLastError().endsWith("Location cannot be determined via SIM or mobile network config"));

        // Code 2 is live, and no Carnival package is installed here. The error is already set when
        // Connect returns, so no await is needed.
        CarnivalBridge.Initalize(2, false, KEY, "client", "secret", activity);
        CarnivalBridge.Connect(activity);
        assertEquals("Failed to connect to Carnival. Details: SDK disabled if carnival not installed", CarnivalBridge.GetLastError());

        // QA signs in with the device's Samsung account, and there is none.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("ph");
        // A QA client is set directly. QA signs in with an account of the SSO account type found
        // on the device, and none exists yet.
        CarnivalBridge.client = new CarnivalApiClient(Carnival.Environment.QA, "client", "secret", KEY, activity);
        UnityPlayer.messages.clear();
        CarnivalBridge.Connect(activity);
        await(() -> UnityPlayer.messages.size() == 1);
        assertEquals("Failed to connect to Carnival. Details: Login to Samsung SSO via carnival first", CarnivalBridge.GetLastError());

        // with the account, QA logs in
        server.addUser("player@example.com", "sam-2");
        // Adding an account of that type lets the next Connect log in as its user.
        AccountManager.get(activity).addAccountExplicitly(new Account("player@example.com", SamsungSSO.ACCOUNT_TYPE), null, null);
        CarnivalBridge.Connect(activity);
        await(() -> UnityPlayer.messages.contains("INT_LoggedIn"));
        assertEquals("Welcome back, sam-2!", CarnivalBridge.GetLastMessage());
    }

    @Test
    public void itemsDeliveredClaimsThePrizesOnce() throws Exception {
        CarnivalServer.User user = server.addUser(SamsungSSO.EVALUATION_ACCOUNT, "sam-1")
                .prize("p1", "Gold", "Gold won").prize("p2", "Silver", "Silver won");
        connect();
        Crouton.cancelAllCroutons();
        // Both prizes are claimed. The test waits until the server holds none unclaimed and the
        // claim popup shows.
        CarnivalBridge.ItemsDelivered();
        await(() -> user.unclaimedPrizes() == 0);
        await(() -> shownPopups().contains("Claimed Gold"));

        int requests = server.requests.size();
        // A second call sends no request and raises no error, so prizes are claimed only once.
        CarnivalBridge.ItemsDelivered();
        assertEquals(requests, server.requests.size());
        assertFalse(UnityPlayer.messages.contains("INT_OnError"));
    }

    @Test
    public void activityIsLoadedCompletedAndBookmarked() throws Exception {
        server.addUser(SamsungSSO.EVALUATION_ACCOUNT, "sam-1").activity("quest-1", "Play 3 rounds");
        connect();
        BookmarkButton bookmark = new BookmarkButton(activity);
        CarnivalBridge.client.initializeBookmark(bookmark);
        // The bookmark stays invisible until a current activity is loaded. Clicking it then pops
        // that activity's message.
        assertEquals(View.INVISIBLE, bookmark.getVisibility());

        CarnivalBridge.LoadCurrentActivity();
        await(() -> last().equals("INT_ActivityRecieved"));
        JSONObject dict = new JSONObject(CarnivalBridge.GetLastDict());
        assertEquals("quest-1", dict.getString("ID"));
        assertEquals("Play 3 rounds", dict.getString("message"));
        assertEquals(View.VISIBLE, bookmark.getVisibility());

        Crouton.cancelAllCroutons();
        bookmark.performClick();
        idle();
        assertEquals(Arrays.asList("Play 3 rounds"), shownPopups());

        // Completing hides the bookmark and posts activity/quest-1/complete.
        CarnivalBridge.CompleteActivity();
        await(() -> last().equals("INT_OnActivityComplete"));
        assertEquals(View.INVISIBLE, bookmark.getVisibility());
        assertTrue(server.requests.contains("POST activity/quest-1/complete"));

        // none left: the server's title is shown, Unity hears of the error
        Crouton.cancelAllCroutons();
        // With no activity left, the server's title appears as a popup and Unity gets INT_OnError.
        CarnivalBridge.LoadCurrentActivity();
        await(() -> last().equals("INT_OnError"));
        await(() -> shownPopups().contains("All activities done, come back soon!"));

        // the stored activity is no longer current
        CarnivalBridge.CompleteActivity();
        // The bridge still holds quest-1 while the server has no current activity, so completion
        // is refused with both ids in the message.
        assertEquals("Failed to complete Activity. Details: Invalid activity being completed. Current - null and being completed - quest-1",
                CarnivalBridge.GetLastError());

        // onDestroy removes the popups still on screen.
        CarnivalBridge.client.onDestroy();
        idle();
        assertTrue(shownPopups().isEmpty());
    }

    @Test
    public void callsWithoutClientOrActivityReportErrors() {
        // With no client, each call puts its own method name in the error.
        CarnivalBridge.showLastImportantPopup();
        assertEquals("Client is null. Cannot run method \"showLastImportantPopup\"", CarnivalBridge.GetLastError());
        CarnivalBridge.LoadCurrentActivity();
        assertEquals("Client is null. Cannot run method \"LoadCurrentActivity\"", CarnivalBridge.GetLastError());

        CarnivalBridge.Initalize(0, false, KEY, "client", "secret", activity);
        UnityPlayer.messages.clear();
        CarnivalBridge.CompleteActivity();
        assertEquals(Arrays.asList("INT_OnError"), UnityPlayer.messages);
        assertEquals("No Active Activity on Complete Activity Call", CarnivalBridge.GetLastError());
        // After the failed completion, the last dict reads as the string null.
        assertEquals("null", CarnivalBridge.GetLastDict());

        // before connecting, the service is not known to be available
        CarnivalBridge.LoadCurrentActivity();
        // Before Connect the client is not known to be available, so loading fails with that
        // detail.
        assertEquals("INT_OnError", last());
        assertTrue(CarnivalBridge.GetLastError().startsWith("Failed to retrieve Canival Activity. Details: SDK is not available"));
    }

    @Test
    public void pauseStateFollowsTheFirstCharacter() {
        // Only the first character is read: y pauses, n resumes, and an empty string logs a
        // retrieval error. The call made before Initalize logs the null-client message, and log
        // lines starting with Attempting or SetPauseState are filtered out.
        CarnivalBridge.SetPauseState("y");
        CarnivalBridge.Initalize(0, false, KEY, "client", "secret", activity);
        CarnivalBridge.SetPauseState("yes");
        CarnivalBridge.SetPauseState("n");
        CarnivalBridge.SetPauseState("");
        List<String> logged = new java.util.ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(CarnivalBridge.TAG)) {
            if (!item.msg.startsWith("Attempting") && !item.msg.startsWith("SetPauseState")) {
                logged.add(item.msg);
            }
        }
        assertEquals(Arrays.asList("Unable to Pause/Resume due to client == null", "Pausing SDK", "Resuming SDK",
                "Bad retrieval of pause state!"), logged);
    }

    @Test
    public void activityResultSignsIn() {
        server.addUser(SamsungSSO.EVALUATION_ACCOUNT, "sam-1");
        // An OK result before Initalize signs nothing in. After it, the canceled result is ignored
        // and the OK result logs in, with exactly one auth/login request.
        CarnivalSDKActivityShare.onCreate(null);
        CarnivalSDKActivityShare.onActivityResult(SamsungSSO.REQUEST_SIGN_UP, Activity.RESULT_OK, null);
        CarnivalBridge.Initalize(0, false, KEY, "client", "secret", activity);
        assertFalse(CarnivalBridge.client.isAuthenticated());
        CarnivalSDKActivityShare.onActivityResult(SamsungSSO.REQUEST_SIGN_UP, Activity.RESULT_CANCELED, null);
        CarnivalSDKActivityShare.onActivityResult(SamsungSSO.REQUEST_SIGN_UP, Activity.RESULT_OK, null);
        await(() -> CarnivalBridge.client.isAuthenticated());
        assertEquals(Arrays.asList("POST auth/login"), server.requests);
    }

    @Test
    public void popupSizeAndCarnivalButton() {
        CarnivalApiClient client = new CarnivalApiClient(Carnival.Environment.EVALUATION, "client", "secret", KEY,
                activity, Carnival.PopupSize.SMALL);
        // Text size is read from the first popup after each size change. SMALL from the
        // constructor, then NORMAL, then BIG must grow strictly.
        float[] sizes = new float[3];
        Carnival.PopupSize[] order = {null, Carnival.PopupSize.NORMAL, Carnival.PopupSize.BIG};
        for (int i = 0; i < 3; i++) {
            if (order[i] != null) {
                client.setPopupSize(order[i]);
            }
            Crouton.cancelAllCroutons();
            client.popup("size " + i);
            idle();
            sizes[i] = popupMessages(activity.getWindow().getDecorView()).get(0).getTextSize();
        }
        assertTrue(sizes[0] < sizes[1] && sizes[1] < sizes[2]);

        View root = popupMessages(activity.getWindow().getDecorView()).get(0).getRootView();
        // The popup's carnival_button opens the same store listing that CarnivalTest expects when
        // Carnival is not installed.
        root.findViewById(R.id.carnival_button).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.samsung.carnival", store.getDataString());
    }

    /**
     * Earlier messages and requests are cleared so the assertions see only this connect. It waits
     * for either outcome and fails only when await times out.
     */
    private void connect() {
        UnityPlayer.messages.clear();
        server.requests.clear();
        CarnivalBridge.Initalize(0, false, KEY, "client", "secret", activity);
        CarnivalBridge.Connect(activity);
        await(() -> UnityPlayer.messages.contains("INT_LoggedIn") || UnityPlayer.messages.contains("INT_OnError"));
    }

    private static String last() {
        // An empty string instead of an exception lets await conditions call this before any
        // message has arrived.
        return UnityPlayer.messages.isEmpty() ? "" : UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    private List<String> shownPopups() {
        List<String> texts = new java.util.ArrayList<String>();
        for (TextView view : popupMessages(activity.getWindow().getDecorView())) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    private static List<TextView> popupMessages(View view) {
        List<TextView> found = new java.util.ArrayList<TextView>();
        // The depth-first walk matches on the id message, so any TextView with that id in the
        // decor view counts.
        if (view.getId() == R.id.message && view instanceof TextView) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(popupMessages(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) {
        // The wait polls against a deadline of 10000 ms. Each round idles the main looper so
        // posted callbacks run, then sleeps 10 ms to let background threads progress.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                // The failure message carries Unity's messages and the last error, to show where
                // the flow stopped.
                fail("timed out; Unity got " + UnityPlayer.messages + ", last error " + CarnivalBridge.GetLastError());
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interruption fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
