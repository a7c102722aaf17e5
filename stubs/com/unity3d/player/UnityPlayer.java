/*
 * Stand-in for the Unity engine's player class, which a game supplies at run time. It is not the
 * engine: it holds the activity that whoever plays Unity's part sets, and records the messages that
 * the plugin sends to the game's objects. Compiled with the plugin, never shipped in its jar.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
	/** The game's activity, set by whoever plays Unity's part. */
	public static Activity currentActivity;

	/** Every message sent, as "gameObject.methodName(message)", in order. */
	public static final List<String> sentMessages = Collections.synchronizedList(new ArrayList<String>());

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		String line = gameObject + "." + methodName + "(" + message + ")";
		System.out.println("UnitySendMessage " + line);
		sentMessages.add(line);
	}
}
