/*
 * Checks SsjSDK's callback, toast and debug logging under Robolectric. After each test, reset()
 * clears the singleton and sets DEBUG_STATUS back to 1, so neither carries into the next test.
 */
package com.bralavio.ssjsdklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SsjSDKTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> calls = new ArrayList<>();

	@After
	public void reset() {
		SsjSDK.uniqueInstance = null;
		SsjSDK.DEBUG_STATUS = 1;
	}

	private void init() {
		SsjSDK.getInstance().InitSDKLlib(app, 7, Activity.class, (fun, param) -> calls.add(fun + " " + param));
	}

	@Test
	public void callbacksReachTheGameOnlyAfterInit() {
		// A callback sent before InitSDKLlib has no receiver and is dropped.
		SsjSDK.getInstance().CallBack("Early", "x");
		init();
		SsjSDK.getInstance().CallBack("Fun", "param");
		assertEquals(List.of("Fun param"), calls);
	}

	@Test
	public void toastShowsTheText() {
		init();
		SsjSDK.getInstance().ShowToastMsg("hello");
		// The toast is posted to the main looper, so it only exists after idling.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void debugLogFollowsDebugStatus() {
		init();
		// With DEBUG_STATUS at 1, init logs "InitSDKLlib" at debug level.
		assertTrue(logged("InitSDKLlib"));
		ShadowLog.clear();
		// Any value other than 1 silences SDKDebug.Log.
		SsjSDK.DEBUG_STATUS = 0;
		init();
		assertFalse(logged("InitSDKLlib"));
	}

	private static boolean logged(String msg) {
		return ShadowLog.getLogs().stream().anyMatch(l -> l.type == Log.DEBUG && l.msg.equals(msg));
	}
}
