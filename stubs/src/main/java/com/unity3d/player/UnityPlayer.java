/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer, whose engine is not served. Only the member
 * the plugin calls: each message it is sent is kept in order and printed, so a test or a run can
 * see what would have reached the game.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    /** Each message as {gameObject, method, message}, oldest first. */
    public static final List<String[]> sent = Collections.synchronizedList(new ArrayList<String[]>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        sent.add(new String[] {gameObject, method, message});
        System.out.println("UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }
}
