/*
 * Checks LanvatiaLight against the MobileCore and UnityPlayer classes compiled with it. Each test
 * drives the plugin as a game would, then reads the outcome from the plugin's queries,
 * UnityPlayer.sentMessages, Robolectric's log and intent shadows, or files and shared preferences.
 * setUp builds a fresh activity on the main looper and resets the static listeners and sent
 * messages, because both outlive a single test.
 */
package com.lanvatia.plugin.unity.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mobilcore.CallbackResponse;
import com.ironsource.mobilcore.MobileCore;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The test's thread plays Unity's thread; the main looper runs as Android's UI thread. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class LanvatiaLightTest {
	private static final String PREFS = "com.lanvatia.plugin.unity";
	/**
	 * The flag's key is the preferences name with a suffix, stored in the preferences file of that
	 * same name.
	 */
	private static final String NEED_TO_COPY = PREFS + ".SHARED_PREFS_KEY_NEED_TO_COPY_FALLBACK_FILES";

	private Activity activity;
	private final LanvatiaLight plugin = new LanvatiaLight();

	@Before
	public void setUp() throws Exception {
		// In INSTRUMENTATION_TEST mode the test thread is not the main looper, so the activity is
		// built by a task posted there, and get() blocks until it is done.
		FutureTask<Activity> build = new FutureTask<Activity>(() -> Robolectric.buildActivity(Activity.class).setup().get());
		new Handler(Looper.getMainLooper()).post(build);
		activity = build.get();
		UnityPlayer.currentActivity = activity;
		// The SDK stand-in's state is static: forget the listeners of earlier tests' plugins.
		MobileCore.setOfferwallReadyListener(null);
		MobileCore.setStickeezReadyListener(null);
		MobileCore.setDirectToMarketReadyListener(null);
		// sentMessages is static, so messages from earlier tests would otherwise reach these
		// assertions.
		UnityPlayer.sentMessages.clear();
	}

	@Test
	public void initSelectsOnlyTheNamedUnits() {
		// MobileCore.init adds only the listed units to its ready set, so STICKEEZ alone leaves
		// the other two not ready.
		plugin.init("hash", 0, "STICKEEZ");
		assertTrue(plugin.isStickeeReady());
		assertFalse(plugin.isOfferwallReady());
		assertFalse(plugin.isDirectToMarketReady());
	}

	@Test
	public void initWithNoNamesOrNullSelectsAllUnits() {
		plugin.init("hash", 0);
		assertTrue(plugin.isOfferwallReady() && plugin.isStickeeReady() && plugin.isDirectToMarketReady());
		// A null array is expected to behave like no names: ALL_UNITS, which MobileCore.init
		// expands into all three units.
		plugin.init("hash", 0, (String[]) null);
		assertTrue(plugin.isOfferwallReady() && plugin.isStickeeReady() && plugin.isDirectToMarketReady());
	}

	@Test
	public void initDropsEmptyAndUnknownNamesAndAllUnknownLeavesNoneReady() {
		// Neither "" nor "BANNER" is an AD_UNITS name; the test expects both to be skipped while
		// OFFERWALL is still used.
		plugin.init("hash", 0, "", "BANNER", "OFFERWALL");
		assertTrue(plugin.isOfferwallReady());
		assertFalse(plugin.isStickeeReady());
		// When only unknown names are given, the plugin is expected to select no units rather than
		// fall back to all of them.
		plugin.init("hash", 0, "BANNER");
		assertFalse(plugin.isOfferwallReady() || plugin.isStickeeReady() || plugin.isDirectToMarketReady());
	}

	@Test
	public void logTypeZeroIsDebugAndAnyOtherProduction() {
		// MobileCore writes to the "MobileCore" tag only under DEBUG. Log type 0 must therefore
		// produce entries, and 7 must produce none.
		plugin.init("hash", 0, "OFFERWALL");
		plugin.isOfferwallReady();
		assertFalse(ShadowLog.getLogsForTag("MobileCore").isEmpty());
		// Clears the first init's entries so the second check sees only what follows.
		ShadowLog.clear();
		plugin.init("hash", 7, "OFFERWALL");
		plugin.isOfferwallReady();
		assertTrue(ShadowLog.getLogsForTag("MobileCore").isEmpty());
	}

	@Test
	public void initCopiesAndExtractsThePreloaderThenClearsTheFlag() throws Exception {
		plugin.init("hash", 0);
		SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// The key defaults to true when absent, so the loop waits until the plugin writes false,
		// for at most 100 × 100 ms = 10 s.
		for (int i = 0; i < 100 && prefs.getBoolean(NEED_TO_COPY, true); i++) {
			Thread.sleep(100);
		}
		assertFalse(prefs.getBoolean(NEED_TO_COPY, true));
		assertTrue(new File(activity.getFilesDir(), "preloader.zip").isFile());
		assertTrue(new File(activity.getFilesDir(), "preloader/index.html").isFile());
	}

	@Test
	public void initCopiesNothingWhileTheFlagIsFalse() throws Exception {
		// commit() writes synchronously, so the false flag is stored before init reads it.
		activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(NEED_TO_COPY, false).commit();
		plugin.init("hash", 0);
		plugin.isOfferwallReady();
		// Gives any background copy half a second to appear before checking that no zip was
		// written.
		Thread.sleep(500);
		assertFalse(new File(activity.getFilesDir(), "preloader.zip").exists());
	}

	@Test
	public void showOfferwallOnAUnitNotInitialisedAnswersNotReady() {
		plugin.setGameObjectForCallback("Game");
		// With only STICKEEZ initialised, MobileCore.showOfferWall finds OFFERWALL not ready, and
		// forceShow is false, so it answers OFFERWALL_NOT_READY.
		plugin.init("hash", 0, "STICKEEZ");
		plugin.showOfferwall();
		plugin.isOfferwallReady();
		assertEquals(Collections.singletonList("Game.OnConfirmation(OFFERWALL_NOT_READY)"), UnityPlayer.sentMessages);
	}

	@Test
	public void forceShowShowsAUnitNotReadyAndASecondShowAnswersAlreadyShowing() {
		plugin.setGameObjectForCallback("Game");
		plugin.init("hash", 0, "STICKEEZ");
		// forceShow lets the show proceed and marks the offerwall as showing without any callback.
		// The second show then gets OFFERWALL_ALREADY_SHOWING, the only message sent.
		plugin.showOfferwall(true);
		plugin.showOfferwall();
		plugin.isOfferwallReady();
		assertEquals(Collections.singletonList("Game.OnConfirmation(OFFERWALL_ALREADY_SHOWING)"), UnityPlayer.sentMessages);
	}

	@Test
	public void onConfirmationSendsEachResponseName() {
		plugin.setGameObjectForCallback("Game");
		// Runs over all six TYPE values, and each must reach the game object under its enum name.
		for (CallbackResponse.TYPE type : CallbackResponse.TYPE.values()) {
			UnityPlayer.sentMessages.clear();
			plugin.onConfirmation(type);
			assertEquals(Collections.singletonList("Game.OnConfirmation(" + type.name() + ")"), UnityPlayer.sentMessages);
		}
	}

	@Test
	public void readyListenersSendEachUnitsMessage() {
		plugin.setGameObjectForCallback("Game");
		plugin.init("hash", 0, "OFFERWALL", "STICKEEZ", "DIRECT_TO_MARKET");
		// Each MobileCore listener setter calls tellReady at once, so an already-ready unit fires
		// straight away. The messages therefore arrive in the order the listeners are set.
		plugin.setOfferwallReadyListener();
		plugin.setStickeezReadyListener();
		plugin.setDirectToMarketReadyListener();
		plugin.isOfferwallReady();
		assertEquals(Arrays.asList("Game.OnOfferwallReady()", "Game.onStickeezReady()", "Game.OnDirectToMarketReady()"),
				UnityPlayer.sentMessages);
	}

	@Test
	public void nothingIsSentBeforeAGameObjectIsSetNorForAllUnits() {
		plugin.init("hash", 0);
		plugin.setOfferwallReadyListener();
		plugin.showOfferwall();
		plugin.showOfferwall();
		plugin.isOfferwallReady();
		assertTrue(UnityPlayer.sentMessages.isEmpty());
		plugin.setGameObjectForCallback("Game");
		// ALL_UNITS is expected to send nothing, even once a game object is set.
		plugin.onReady(MobileCore.AD_UNITS.ALL_UNITS);
		assertTrue(UnityPlayer.sentMessages.isEmpty());
	}

	@Test
	public void showStickeeThenHideStickee() {
		plugin.init("hash", 0, "STICKEEZ");
		// MobileCore sets the stickee as showing only when STICKEEZ is ready, which this init
		// ensures.
		plugin.showStickee();
		assertTrue(plugin.isStickeeShowing());
		plugin.hideStickee();
		assertFalse(plugin.isStickeeShowing());
	}

	@Test
	public void directToMarketUsesTheUnitUp() {
		plugin.init("hash", 0, "DIRECT_TO_MARKET");
		assertTrue(plugin.isDirectToMarketReady());
		// MobileCore removes DIRECT_TO_MARKET from the ready set, so it stays not ready until the
		// next init.
		plugin.directToMarket();
		assertFalse(plugin.isDirectToMarketReady());
	}

	@Test
	public void openUrlViewsTheUrlInTheAppOnlyWhenInternal() {
		plugin.init("hash", 0);
		plugin.openUrl("https://example.com/a", true);
		plugin.isOfferwallReady();
		// getNextStartedActivity returns the started intents one at a time in order, so the
		// internal one comes first.
		Intent internal = Shadows.shadowOf(activity).getNextStartedActivity();
		plugin.openUrl("https://example.com/b", false);
		plugin.isOfferwallReady();
		Intent external = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, internal.getAction());
		assertEquals(Uri.parse("https://example.com/a"), internal.getData());
		assertEquals(activity.getPackageName(), internal.getPackage());
		assertEquals(Uri.parse("https://example.com/b"), external.getData());
		assertNull(external.getPackage());
	}

	@Test
	public void zipFileToInternalMemoryMakesNestedDirectoriesAndFailsOnAMissingFile() throws Exception {
		File dir = activity.getFilesDir();
		File zip = new File(dir, "pages.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("css/deep/site.css"));
			out.write("body{}".getBytes("UTF-8"));
			out.closeEntry();
		}
		assertTrue(LanvatiaLight.zipFileToInternalMemory(dir.getPath() + "/", zip));
		// "body{}" is 6 bytes. The entry is expected under a folder named after the zip without
		// ".zip", with both nested directories created.
		assertEquals(6, new File(dir, "pages/css/deep/site.css").length());
		// A zip that does not exist must make the method return false rather than throw.
		assertFalse(LanvatiaLight.zipFileToInternalMemory(dir.getPath() + "/", new File(dir, "missing.zip")));
	}
}
