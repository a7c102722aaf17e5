/*
 * Stand-in for the ad SDK's offerwall answer callback, which the SDK's own jar supplies in a game.
 * Compiled with the plugin, never shipped in its jar.
 */
package com.ironsource.mobilcore;

public interface CallbackResponse {
	enum TYPE {
		OFFERWALL_NOT_READY, OFFERWALL_ALREADY_SHOWING, OFFERWALL_BACK, OFFERWALL_QUIT, OFFERWALL_NO_CONNECTION, OFFERWALL_SHOW_ERROR
	}

	void onConfirmation(TYPE responseType);
}
