// Stand-in for the Unity engine's player class: only the members this plug-in uses. It prints each
// message that the plug-in sends to the game and keeps it in messages.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer
{
    public static Activity currentActivity;

    /** Each message sent, as {object, method, message}, oldest first. */
    public static final List<String[]> messages = new ArrayList<String[]>();

    public static void UnitySendMessage(String obj, String method, String message)
    {
        messages.add(new String[] {obj, method, message});
        System.out.println(obj + "." + method + ": " + message);
    }
}
