// Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt here): it records and
// prints each message the bridge sends, so an example or a test shows what Unity receives.
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {

    /** The method names sent, in order. */
    public static final List<String> messages = new CopyOnWriteArrayList<String>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(method);
        System.out.println("Unity <- " + gameObject + "." + method + "(" + message + ")");
    }
}
