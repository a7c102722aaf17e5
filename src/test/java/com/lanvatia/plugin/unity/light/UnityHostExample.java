/*
 * Runs the plugin through a game's usual sequence: set the game object, init two units, register
 * all three ready listeners, query state, then call each action once. UnityPlayer prints each
 * message the game object receives, and the run ends by waiting for the extracted preloader files
 * and printing their names.
 */
package com.lanvatia.plugin.unity.light;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

/**
 * The start: plays Unity's part. Its own thread is Unity's thread, the main looper is Android's UI
 * thread, and the UnityPlayer stand-in prints what the game object receives. Run it with
 * {@code mvn -B test -Dtest=UnityHostExample}.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class UnityHostExample {
	@Test
	public void playUnity() throws Exception {
		// The activity is built on the main looper and then handed to UnityPlayer, as in the
		// tests.
		FutureTask<Activity> build = new FutureTask<Activity>(() -> Robolectric.buildActivity(Activity.class).setup().get());
		new Handler(Looper.getMainLooper()).post(build);
		UnityPlayer.currentActivity = build.get();

		LanvatiaLight plugin = new LanvatiaLight();
		plugin.setGameObjectForCallback("LanvatiaManager");
		// DIRECT_TO_MARKET is left out, so its listener sends nothing and directToMarket logs
		// shown=false.
		plugin.init("example-dev-hash", 0, "OFFERWALL", "STICKEEZ");
		plugin.setOfferwallReadyListener();
		plugin.setStickeezReadyListener();
		plugin.setDirectToMarketReadyListener();
		System.out.println("isOfferwallReady=" + plugin.isOfferwallReady() + " isStickeeReady=" + plugin.isStickeeReady()
				+ " isDirectToMarketReady=" + plugin.isDirectToMarketReady() + " isStickeeShowing=" + plugin.isStickeeShowing()
				+ " isStickeeShowingOffers=" + plugin.isStickeeShowingOffers());
		plugin.showOfferwall();
		// The first show marks the offerwall as showing, so this second one is answered with
		// OFFERWALL_ALREADY_SHOWING.
		plugin.showOfferwall();
		plugin.showStickee();
		plugin.hideStickee();
		plugin.directToMarket();
		plugin.openUrl("https://example.com/", false);

		File preloader = new File(UnityPlayer.currentActivity.getFilesDir(), "preloader");
		// list() returns null until the directory exists, so both null and empty count as not yet
		// extracted, for up to 10 s.
		for (int i = 0; i < 100 && (preloader.list() == null || preloader.list().length == 0); i++) {
			Thread.sleep(100);
		}
		System.out.println("files/preloader: " + Arrays.toString(preloader.list()));
	}
}
