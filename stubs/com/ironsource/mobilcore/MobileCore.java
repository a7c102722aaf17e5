/*
 * Stand-in for the ad SDK's entry point, which the SDK's own jar supplies in a game. It is not the
 * SDK and reaches no network: it keeps which units init made ready and what is showing, answers the
 * plugin's calls from that, and logs each call under DEBUG. Compiled with the plugin, never shipped
 * in its jar.
 */
package com.ironsource.mobilcore;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public class MobileCore {
	public enum AD_UNITS { ALL_UNITS, OFFERWALL, STICKEEZ, DIRECT_TO_MARKET }

	public enum LOG_TYPE { DEBUG, PRODUCTION }

	private static final String LOG_TAG = "MobileCore";
	private static LOG_TYPE sLogType;
	private static final Set<AD_UNITS> sReadyUnits = EnumSet.noneOf(AD_UNITS.class);
	private static final Map<AD_UNITS, OnReadyListener> sListeners = new EnumMap<AD_UNITS, OnReadyListener>(AD_UNITS.class);
	private static boolean sOfferwallShowing;
	private static boolean sStickeeShowing;

	public static void init(Activity activity, String devHash, LOG_TYPE logType, AD_UNITS... adUnits) {
		sLogType = logType;
		log("init devHash=" + devHash + " adUnits=" + Arrays.toString(adUnits));
		sReadyUnits.clear();
		sOfferwallShowing = false;
		sStickeeShowing = false;
		for (AD_UNITS unit : adUnits) {
			if (unit == AD_UNITS.ALL_UNITS) {
				sReadyUnits.addAll(EnumSet.of(AD_UNITS.OFFERWALL, AD_UNITS.STICKEEZ, AD_UNITS.DIRECT_TO_MARKET));
			} else {
				sReadyUnits.add(unit);
			}
		}
		for (AD_UNITS unit : sReadyUnits) {
			tellReady(unit);
		}
	}

	public static void setOfferwallReadyListener(OnReadyListener listener) {
		setReadyListener(AD_UNITS.OFFERWALL, listener);
	}

	public static void setStickeezReadyListener(OnReadyListener listener) {
		setReadyListener(AD_UNITS.STICKEEZ, listener);
	}

	public static void setDirectToMarketReadyListener(OnReadyListener listener) {
		setReadyListener(AD_UNITS.DIRECT_TO_MARKET, listener);
	}

	public static boolean isOfferwallReady() {
		return isReady(AD_UNITS.OFFERWALL);
	}

	public static boolean isStickeeReady() {
		return isReady(AD_UNITS.STICKEEZ);
	}

	public static boolean isDirectToMarketReady() {
		return isReady(AD_UNITS.DIRECT_TO_MARKET);
	}

	public static void showOfferWall(Activity activity, CallbackResponse callback) {
		showOfferWall(activity, callback, false);
	}

	public static void showOfferWall(Activity activity, CallbackResponse callback, boolean forceShow) {
		log("showOfferWall forceShow=" + forceShow);
		if (sOfferwallShowing) {
			callback.onConfirmation(CallbackResponse.TYPE.OFFERWALL_ALREADY_SHOWING);
		} else if (!sReadyUnits.contains(AD_UNITS.OFFERWALL) && !forceShow) {
			callback.onConfirmation(CallbackResponse.TYPE.OFFERWALL_NOT_READY);
		} else {
			sOfferwallShowing = true;
		}
	}

	public static void showStickee(Activity activity) {
		log("showStickee");
		if (sReadyUnits.contains(AD_UNITS.STICKEEZ)) {
			sStickeeShowing = true;
		}
	}

	public static void hideStickee() {
		log("hideStickee");
		sStickeeShowing = false;
	}

	public static boolean isStickeeShowing() {
		log("isStickeeShowing");
		return sStickeeShowing;
	}

	/** Offers open only when a user taps the stickee, and no user is here. */
	public static boolean isStickeeShowingOffers() {
		log("isStickeeShowingOffers");
		return false;
	}

	/** Shows the direct to market unit when it is ready; it is then used up until the next init. */
	public static void directToMarket(Activity activity) {
		log("directToMarket shown=" + sReadyUnits.remove(AD_UNITS.DIRECT_TO_MARKET));
	}

	public static void openUrl(Activity activity, String url, boolean internal) {
		log("openUrl url=" + url + " internal=" + internal);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (internal) {
			intent.setPackage(activity.getPackageName());
		}
		activity.startActivity(intent);
	}

	private static void setReadyListener(AD_UNITS unit, OnReadyListener listener) {
		log("set ready listener for " + unit);
		sListeners.put(unit, listener);
		tellReady(unit);
	}

	private static boolean isReady(AD_UNITS unit) {
		log("is " + unit + " ready");
		return sReadyUnits.contains(unit);
	}

	private static void tellReady(AD_UNITS unit) {
		OnReadyListener listener = sListeners.get(unit);
		if (listener != null && sReadyUnits.contains(unit)) {
			listener.onReady(unit);
		}
	}

	private static void log(String message) {
		if (sLogType == LOG_TYPE.DEBUG) {
			Log.d(LOG_TAG, message);
		}
	}
}
