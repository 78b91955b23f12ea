// The start: plays the part of the Unity game that loads this library, on Robolectric as the phone.
// mvn -q test -Dtest=GameExample [-Devents=...] [-Dcondition=60] [-Dseconds=2] [-Dwords="你好 世界"]
package com.bralavio.ssjsdklib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.iflytek.cloud.SpeechRecognizer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs on Robolectric, so the alarm, notification, activity and media services the calls below use
 * are simulated in the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

	@Test
	public void play() throws Exception {
		// The game's part: its context, icon, activity and callback.
		Application app = RuntimeEnvironment.getApplication();
		// Without this grant SpeechRecognizer.startListening returns NO_MICROPHONE and the
		// dictation below yields nothing.
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// The playback checks below compare against paths under /sdcard/UnityVoice, so external
		// storage is set to /sdcard.
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
		// Registers the AMR-NB encoder with Robolectric and keeps each created MediaPlayer in
		// DeviceStandIn.player, which printPlayer reads; it runs before any voice call.
		DeviceStandIn.install();
		SsjSDK.getInstance().InitSDKLlib(app, android.R.drawable.sym_def_app_icon, Activity.class,
				(fun, param) -> System.out.println("CallBack " + fun + " " + param));

		// Events: one of each type by default, the daily one now so that it shows.
		Calendar now = Calendar.getInstance();
		// Events are joined by '#', and each holds
		// id,type,title,content,month,day,hour,min,isActive. The weekly day counts Sunday as 0, so
		// DAY_OF_WEEK 1 becomes 0. The daily event takes the current hour and minute, so it is due
		// when its alarm fires.
		EventManager.getInstance().InitEvent(app, System.getProperty("events",
				"1,1,Daily,Time to play,0,0," + now.get(Calendar.HOUR_OF_DAY) + "," + now.get(Calendar.MINUTE) + ",1"
						+ "#2,2,Weekly,Boss fight,0," + (now.get(Calendar.DAY_OF_WEEK) - 1) + ",20,0,1"
						+ "#3,3,Reward,Your reward is ready,0,0,0,0,1#4,4,We miss you,Come back,0,3,0,0,1"));
		// EventManagerTest shows this arms the kept type-3 event 60 × 1000 = 60000 ms from now.
		EventManager.getInstance().SetConditionNotice(Integer.getInteger("condition", 60));
		// Copied before the alarms are fired, because EventManagerTest expects firing an event
		// that is not due to remove its alarm.
		List<ScheduledAlarm> alarms = new ArrayList<>(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms());
		// An interval of 0 marks a one-shot alarm, such as the type-4 event.
		for (ScheduledAlarm alarm : alarms)
			System.out.println("alarm: event " + shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", 0) + " at "
					+ LocalDateTime.ofInstant(Instant.ofEpochMilli(alarm.triggerAtTime), ZoneId.systemDefault()) + ", repeats every " + alarm.interval + " ms");

		// Android's part: every alarm fires.
		for (ScheduledAlarm alarm : alarms)
			alarm.operation.send();
		// Sending only queues the broadcasts, and idling the main looper delivers them so their
		// notifications get posted.
		shadowOf(Looper.getMainLooper()).idle();
		for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
			Notification n = posted.getNotification();
			System.out.println("notification " + posted.getId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
					+ n.extras.getCharSequence(Notification.EXTRA_TEXT) + ", tap opens " + shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		}

		// Voice: the user speaks a tone and the given words.
		IflytekManager voice = IflytekManager.getInstance();
		voice.Init(app);
		// Ends in a separator because file names such as wavaudio.amr are appended to it directly.
		String dir = Files.createTempDirectory("voice") + File.separator;
		voice.startTalk(dir);
		// speak only stores the audio and words; stopTalk consumes them. The default "你好 世界"
		// splits into two words, which give two results.
		SpeechRecognizer.speak(tone(Integer.getInteger("seconds", 2)), System.getProperty("words", "你好 世界").split(" "));
		voice.stopTalk();
		// IflytekManagerTest expects 6 + 32 bytes per 320-byte PCM frame. With 2 seconds, 32000 /
		// 320 = 100 frames, which gives 3206 bytes.
		File amr = new File(dir + "wavaudio.amr");
		System.out.println("AMR: " + amr + ", " + amr.length() + " bytes");
		voice.Play(amr.getPath());
		printPlayer(amr.getPath());
		// Plays /sdcard/UnityVoice/wavaudio.pcm, the path the next line checks.
		voice.PlayLocalVoice();
		printPlayer("/sdcard/UnityVoice/wavaudio.pcm");
		voice.stopSound();
		printPlayer("/sdcard/UnityVoice/wavaudio.pcm");
		voice.onDestroy();
	}

	private static void printPlayer(String path) {
		// Reads the player created most recently, so each check sees the source the previous call
		// set.
		ShadowMediaPlayer player = shadowOf(DeviceStandIn.player);
		System.out.println("player: " + (player.getDataSource().equals(DataSource.toDataSource(path)) ? path : "another source") + ", " + player.getState());
	}

	/** 440 Hz, 8 kHz 16-bit mono PCM. */
	private static byte[] tone(int seconds) {
		// 8000 samples a second at 2 bytes each. For 2 seconds that is 32000 bytes holding 16000
		// samples.
		byte[] pcm = new byte[seconds * 16000];
		for (int i = 0; i < pcm.length / 2; i++) {
			// i / 8000 is the time in seconds, and 8000 keeps the peak well inside the 16-bit
			// range.
			short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
			// Little-endian: the low byte is stored first, then the high byte.
			pcm[2 * i] = (byte) sample;
			pcm[2 * i + 1] = (byte) (sample >> 8);
		}
		return pcm;
	}
}
