/*
 * Stand-in for the ad SDK's ready listener, which the SDK's own jar supplies in a game. Compiled
 * with the plugin, never shipped in its jar.
 */
package com.ironsource.mobilcore;

public interface OnReadyListener {
	void onReady(MobileCore.AD_UNITS adUnit);
}
