/*
 * Stand-in for Unity's player (the engine is not part of this library): it holds the current
 * activity and, in place of the game's scripts, prints each message sent to Unity and keeps it.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Every message received, as "object.method(message)".
     */
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String objectName, String methodName, String message) {
        String entry = objectName + "." + methodName + "(" + message + ")";
        messages.add(entry);
        System.out.println("UnitySendMessage " + entry);
    }
}
