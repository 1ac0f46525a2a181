/* Stand-in for the game engine's UnityPlayer (Unity's Android player): prints each message the engine would receive. */
package com.unity3d.player;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("[engine] " + gameObject + "." + method + " <- " + message);
    }
}
