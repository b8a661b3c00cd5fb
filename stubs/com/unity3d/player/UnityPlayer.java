// Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer), which the game's
// Unity build supplies. It only prints each message that the wrapper sends to a Unity object and
// keeps it in sentMessages.
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    public static final List<String> sentMessages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        sentMessages.add(line);
        System.out.println("UnitySendMessage: " + line);
    }
}
