/*
 * Drives EventManager and EventReceiver under Robolectric. Each test clears both singletons and
 * initialises SsjSDK with a callback that records its calls. It then gives an event string and
 * reads the alarms in the shadow AlarmManager. Alarms are fired by sending their PendingIntent and
 * idling the main looper, and the posted notifications are checked. Event times are built from the
 * current clock so that an event is due or not due on purpose.
 */
package com.bralavio.ssjsdklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {
	/**
	 * 24 × 60 × 60 × 1000 milliseconds.
	 */
	private static final long DAY = 86400000L;
	private final Application app = RuntimeEnvironment.getApplication();
	private final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private final List<String> calls = new ArrayList<>();
	private final Calendar now = Calendar.getInstance();
	private final int today = now.get(Calendar.DAY_OF_WEEK) - 1; // 0 = Sunday, as the game counts
	private final int hour = now.get(Calendar.HOUR_OF_DAY);
	private final int min = now.get(Calendar.MINUTE);

	@Before
	public void initGame() {
		// Clearing both singletons stops kept events and the previous test's callback from leaking
		// into this test.
		EventManager.uniqueInstance = null;
		SsjSDK.uniqueInstance = null;
		SsjSDK.getInstance().InitSDKLlib(app, android.R.drawable.sym_def_app_icon, Activity.class, (fun, param) -> calls.add(fun + " " + param));
	}

	private void initEvents(String events) {
		EventManager.getInstance().InitEvent(app, events);
	}

	/**
	 * Matches on the PendingIntent request code, which these tests expect to equal the event id.
	 * It returns null when no such alarm is scheduled.
	 */
	private ScheduledAlarm alarm(int requestCode) {
		for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms())
			if (shadowOf(alarm.operation).getRequestCode() == requestCode)
				return alarm;
		return null;
	}

	/**
	 * Returns every notification posted so far, not only this one. It throws if no alarm has that
	 * request code.
	 */
	private List<Notification> fire(int requestCode) throws Exception {
		alarm(requestCode).operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(manager).getAllNotifications();
	}

	private static void assertTitleAndText(Notification n, String title, String text) {
		assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	private static Calendar at(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		return c;
	}

	@Test
	public void initEventSchedulesEachType() {
		long start = System.currentTimeMillis();
		// Gives one event of each type, plus event 5, which is inactive (last field 0).
		initEvents("1,1,Daily,Come,0,0,5,30,1#2,2,Weekly,Boss,0,3,20,15,1#3,3,Cond,Ready,0,0,0,0,1#4,4,Miss,Back,0,3,0,0,1#5,1,Off,Off,0,0,8,0,0");
		long end = System.currentTimeMillis();

		ScheduledAlarm daily = alarm(1);
		assertEquals(DAY, daily.interval);
		assertTrue(daily.triggerAtTime > start && daily.triggerAtTime <= end + DAY);
		assertEquals(5, at(daily.triggerAtTime).get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at(daily.triggerAtTime).get(Calendar.MINUTE));
		// A remainder of 0 shows that the seconds and milliseconds were cleared.
		assertEquals(0, daily.triggerAtTime % 60000);

		ScheduledAlarm weekly = alarm(2);
		assertEquals(7 * DAY, weekly.interval);
		assertTrue(weekly.triggerAtTime > start && weekly.triggerAtTime <= end + 7 * DAY);
		// Day 3 is Wednesday because the game counts Sunday as 0, while Calendar.WEDNESDAY is 4.
		assertEquals(Calendar.WEDNESDAY, at(weekly.triggerAtTime).get(Calendar.DAY_OF_WEEK));
		assertEquals(20, at(weekly.triggerAtTime).get(Calendar.HOUR_OF_DAY));

		ScheduledAlarm noLogin = alarm(4);
		// Type 4 is a one-shot alarm, set 3 days (its day field) from the call.
		assertEquals(0, noLogin.interval);
		assertTrue(noLogin.triggerAtTime >= start + 3 * DAY && noLogin.triggerAtTime <= end + 3 * DAY);

		// Type 3 waits for SetConditionNotice, and the inactive event is never scheduled.
		assertNull(alarm(3));
		assertNull(alarm(5));
		// Only the scheduled daily and weekly events are reported to the game, as "PlatFormNotic
		// id<id>title<title>".
		assertEquals(List.of("PlatFormNotic id1titleDaily", "PlatFormNotic id2titleWeekly"), calls);
	}

	@Test
	public void eventStringWithoutCommaSchedulesNothing() {
		initEvents("nothing");
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
	}

	@Test
	public void conditionNoticeArmsTheKeptEvent() {
		// Before any events are read there is nothing to arm.
		EventManager.getInstance().SetConditionNotice(60);
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
		initEvents("9,3,Cond,Ready,0,0,0,0,1");
		long start = System.currentTimeMillis();
		EventManager.getInstance().SetConditionNotice(60);
		// The 60 passed in is seconds, so the trigger is 60000 ms after the call.
		long fires = alarm(9).triggerAtTime - 60000;
		assertTrue(fires >= start && fires <= System.currentTimeMillis());
	}

	@Test
	public void testNoticeFiresTheFakeEvent() throws Exception {
		// The receiver posts notification 1 straight away, with the text "title" and "content".
		new EventReceiver().OnTestNotice(app);
		assertTitleAndText(shadowOf(manager).getNotification(1), "title", "content");
		manager.cancelAll();

		long start = System.currentTimeMillis();
		// The manager form instead schedules request code 1 at least 5 × 1000 ms out.
		EventManager.getInstance().OnTestNotice(app, 5);
		assertTrue(alarm(1).triggerAtTime >= start + 5000);
		assertTitleAndText(fire(1).get(0), "title", "content");
	}

	@Test
	public void firedAlarmBecomesNotification() throws Exception {
		initEvents("6,1,Daily,Come back,0,0," + hour + "," + min + ",1");
		assertEquals(1, fire(6).size());
		Notification n = shadowOf(manager).getNotification(6);
		assertTitleAndText(n, "Daily", "Come back");
		assertEquals(android.R.drawable.sym_def_app_icon, n.icon);
		// Tapping opens the activity class that was passed to InitSDKLlib.
		assertEquals(new ComponentName(app, Activity.class), shadowOf(n.contentIntent).getSavedIntent().getComponent());
	}

	@Test
	public void receiverPostsOnlyWhenTheEventIsDue() throws Exception {
		// Wraps past midnight: at hour 23 this gives 1.
		int away = (hour + 2) % 24;
		// The weekly event falls on tomorrow, so Saturday (6) wraps to 0. The type-4 event is
		// expected to post whenever it fires.
		initEvents("1,1,Late,Late,0,0," + away + "," + min + ",1#2,2,Tomorrow,Tomorrow,0," + (today + 1) % 7 + ",0,0,1#4,4,Miss,Miss,0,1,0,0,1");
		assertTrue(fire(1).isEmpty());
		assertTrue(fire(2).isEmpty());

		assertEquals(1, fire(4).size());
		// Firing a daily or weekly event that is not due is expected to leave no alarm behind
		// under its code.
		assertNull(alarm(1));
		assertNull(alarm(2));
	}

	@Test
	public void nothingIsPostedWhileTheGameIsOnTop() throws Exception {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, Activity.class);
		// Makes the game's own activity the top task.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
		initEvents("6,1,Daily,Come back,0,0," + hour + "," + min + ",1");
		assertTrue(fire(6).isEmpty());
	}
}
