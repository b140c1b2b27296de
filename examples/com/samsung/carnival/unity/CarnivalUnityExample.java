package com.samsung.carnival.unity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.samsung.sso_sdk.SamsungSSO;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.CarnivalServer;

/**
 * Does Unity's and the game activity's part against the Carnival server stand-in, and prints each
 * message Unity receives with what the getters then return. Run:
 * mvn test -Dtest=CarnivalUnityExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class CarnivalUnityExample {

    @Test
    public void run() throws Exception {
        CarnivalServer server = new CarnivalServer("example-key", "PH").start();
        CarnivalServer.User player = server.addUser(SamsungSSO.EVALUATION_ACCOUNT, "samsung-42")
                .prize("gold-1", "Gold coins", "You won 100 gold coins")
                .activity("daily-quest", "Win three rounds today");

        // the game's activity, on a device in the Philippines that may read its accounts
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("ph");
        CarnivalSDKActivityShare.onCreate(null);

        CarnivalBridge.Initalize(0, false, "example-key", "client-id", "client-secret", activity);
        show(1);
        CarnivalBridge.Connect(activity);
        // The counts are cumulative because UnityPlayer.messages is not cleared here, so 3 means
        // Connect is waited on for two more messages after the one from Initalize.
        show(3);
        CarnivalBridge.LoadCurrentActivity();
        show(4);
        CarnivalBridge.CompleteActivity();
        show(5);
        CarnivalBridge.ItemsDelivered();
        // ItemsDelivered is not followed by a show call; this loop instead polls the player's
        // unclaimed prizes for up to 10 seconds, and the summary below prints even if the deadline
        // passes.
        long deadline = System.currentTimeMillis() + 10000;
        while (player.unclaimedPrizes() > 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("Example: server got " + server.requests + ", prizes left unclaimed: " + player.unclaimedPrizes());
        server.stop();
    }

    /**
     * Index of the first Unity message not yet printed.
     */
    private static int shown = 0;

    /** Waits until Unity has count messages and prints those not yet shown. */
    private static void show(int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        // The deadline ends the wait after about 10 seconds if a message never arrives, and
        // whatever did arrive is still printed.
        while (UnityPlayer.messages.size() < count && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Prints up to the current list size, which can exceed count if extra messages came in.
        for (; shown < UnityPlayer.messages.size(); shown++) {
            String message = UnityPlayer.messages.get(shown);
            String value = "";
            // Messages not matched here print with an empty value.
            if (message.equals("INT_RecievedUnclaimedPrizes") || message.equals("INT_ActivityRecieved")) {
                value = "GetLastDict() = " + CarnivalBridge.GetLastDict();
            } else if (message.equals("INT_LoggedIn")) {
                value = "GetLastMessage() = " + CarnivalBridge.GetLastMessage();
            } else if (message.equals("INT_OnError")) {
                value = "GetLastError() = " + CarnivalBridge.GetLastError();
            }
            System.out.println("Example: Unity got " + message + "  " + value);
        }
    }
}
