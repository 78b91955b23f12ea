/*
 * Exercises IflytekManager's dictation and playback with the SpeechRecognizer shown, whose speak()
 * sets what the user says. It also uses DeviceStandIn's encoder and player. Before each test
 * SsjSDK is re-initialised with a recording callback, the microphone is granted and the manager is
 * initialised. talk() then opens a session and stopTalk ends it and delivers the results.
 */
package com.bralavio.ssjsdklib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.iflytek.cloud.SpeechRecognizer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class IflytekManagerTest {
	private static final String RECORDING = "/sdcard/UnityVoice/wavaudio.pcm";
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> calls = new ArrayList<>();
	/**
	 * The manager singleton is never cleared, so Init runs again before every test.
	 */
	private final IflytekManager iflytek = IflytekManager.getInstance();
	private String dir;

	@Before
	public void initGame() {
		SsjSDK.uniqueInstance = null;
		SsjSDK.getInstance().InitSDKLlib(app, android.R.drawable.sym_def_app_icon, Activity.class, (fun, param) -> calls.add(fun + " " + param));
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
		DeviceStandIn.install();
		iflytek.Init(app);
		dir = folder.getRoot().getPath() + File.separator;
	}

	/**
	 * Each 320-byte frame is 20 ms of 8 kHz 16-bit PCM and encodes to one 32-byte AMR frame.
	 */
	private void talk(int frames, String... words) {
		iflytek.startTalk(dir);
		SpeechRecognizer.speak(new byte[frames * 320], words);
	}

	@Test
	public void dictationReachesTheGameAndSavesAmr() throws Exception {
		talk(25, "你好", "世界");
		iflytek.stopTalk();
		// One IflytekTalkCallBack per word in order, then IflytekEndTalk with an empty parameter.
		assertEquals(List.of("IflytekTalkCallBack 你好", "IflytekTalkCallBack 世界", "IflytekEndTalk "), calls);
		byte[] amr = Files.readAllBytes(Paths.get(dir + "wavaudio.amr"));
		// The 6-byte "#!AMR\n" header plus 25 × 32 bytes of frames gives 806 bytes.
		assertEquals(6 + 25 * 32, amr.length);
		assertArrayEquals("#!AMR\n".getBytes(), Arrays.copyOf(amr, 6));
		// The header byte that the registered encoder writes at the start of every frame.
		assertEquals(0x3C, amr[6]);
	}

	@Test
	public void cancelledOrRefusedTalkGivesNoResults() {
		talk(5, "你好");
		// Cancelling drops the listener, so the later stopTalk delivers nothing.
		iflytek.cancelTalk();
		iflytek.stopTalk();
		assertTrue(calls.isEmpty());

		shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
		talk(5, "你好");
		iflytek.stopTalk();
		// The toast is posted to the main thread and only appears after the looper idles.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("听写失败,错误码：" + SpeechRecognizer.NO_MICROPHONE, ShadowToast.getTextOfLatestToast());
		assertTrue(calls.isEmpty());
	}

	@Test
	public void talkWithNoSpeechEndsWithItsError() {
		// With no words the recognizer reports NO_SPEECH, but the game still gets IflytekEndTalk.
		talk(5);
		iflytek.stopTalk();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("听写失败,错误码：" + SpeechRecognizer.NO_SPEECH, ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("IflytekEndTalk "), calls);
	}

	@Test
	public void playbackPlaysAndStops() throws Exception {
		talk(5, "你好");
		iflytek.stopTalk();
		File amr = new File(dir + "wavaudio.amr");
		amr.delete();
		// Playing another path is still expected to write wavaudio.amr again.
		iflytek.Play(dir + "other.amr");
		assertTrue(amr.exists());
		assertEquals(DataSource.toDataSource(dir + "other.amr"), shadowOf(DeviceStandIn.player).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(DeviceStandIn.player).getState());

		iflytek.PlayLocalVoice();
		assertEquals(DataSource.toDataSource(RECORDING), shadowOf(DeviceStandIn.player).getDataSource());
		iflytek.stopSound();
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(DeviceStandIn.player).getState());

		// Playback is expected to start even after the recording is gone.
		new File(RECORDING).delete();
		iflytek.Play(dir + "other.amr");
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(DeviceStandIn.player).getState());
	}

	@Test
	public void destroyEndsListening() {
		talk(5, "你好");
		// Ends the session, so the later stopTalk gives no callbacks.
		iflytek.onDestroy();
		iflytek.stopTalk();
		assertTrue(calls.isEmpty());
	}

	@Test
	public void resultThatIsNotJsonGivesNoWords() {
		assertEquals("", JsonParser.parseIatResult("not json"));
	}
}
