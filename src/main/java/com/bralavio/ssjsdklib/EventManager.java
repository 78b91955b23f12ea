/*
 * Schedules local reminder alarms from a configuration string and keeps one condition event aside
 * for later. InitEvent parses the string into EventInfo records, then routes each by type: daily
 * and weekly records get repeating alarms, no-login records get a one-shot alarm counted in days,
 * and the condition record is stored until SetConditionNotice supplies a delay in seconds. Every
 * alarm is a broadcast with ACTION_EVENT_ALARM whose extras carry the record's fields. Its
 * PendingIntent request code is the record id, so scheduling or cancelling the same id replaces
 * the earlier alarm. InitEvent must run first, since it sets the AlarmManager and Context that the
 * other scheduling methods use.
 */
package com.bralavio.ssjsdklib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class EventManager {

	public static final String ACTION_EVENT_ALARM = "game.ACTION_EVENT_ALARM";

	public static EventManager uniqueInstance;
	/**
	 * These type codes match the numbered cases in InitEvent and the checks in EventReceiver,
	 * which reads them back from the "type" extra.
	 */
	public static int EveryDayEvent = 1;
	public static int WeekEvent = 2;
	public static int ConditionEvent = 3;
	public static int NoLoginEvent = 4;

	private AlarmManager am;
	/**
	 * 24 * 3600 * 1000 = 86,400,000 ms; seven of these, 604,800,000, still fits in an int, so the
	 * weekly interval below does not overflow.
	 */
	private final int DayTime = 24 * 3600 * 1000;//一天；86400000;
	
	private Context ct;
	

	// 事件列表
	private ArrayList<EventInfo> eventlist = new ArrayList<EventInfo>();
	// 条件事件
	private EventInfo ConditionEvtInfo= null;
	
	/**
	 * Set before any work, so a second InitEvent call is ignored even if it passes a different
	 * event string.
	 */
	private boolean  Inited = false;
	
	private EventManager() {

	}

	public static EventManager getInstance() {
			if (uniqueInstance == null)
				uniqueInstance = new EventManager();

		return uniqueInstance;
	}

	public void InitEvent(Context ct,  String evtStr) {
		if(Inited)
			return;
		Inited = true;
		SDKDebug.Log("EventManager/InitEvent()");

		am = (AlarmManager) ct.getSystemService(Context.ALARM_SERVICE);
		this.ct = ct;

		// 解析事件字符串，多个事件以#分隔

		ParseStrToEvt(evtStr);

		// 设置闹钟
		int leng = eventlist.size();
		for (int i = 0; i < leng; i++) {
			EventInfo evtInfo = eventlist.get(i);
			switch (evtInfo.type) {
			case 1:
				SetDayNotice(evtInfo);
				break;
			case 2:
				SetWeekNotice(evtInfo);
				break;
			case 3:
				// Only kept, not scheduled; if several records have type 3 the last one wins.
				ConditionEvtInfo = evtInfo;
				break;
			case 4:
				SetNoLoginNotice(evtInfo);
				break;
			default:
				break;
			}
		}
		
		SDKDebug.Log("EventManager/InitEvent() End");
	}

	// 数据结构：id,type,title,content,month,day,hour,min,isActive
	private void ParseStrToEvt(String evtStr) {
		// Records are split on '#' and fields on ','; each record needs nine fields in the order
		// above. A short record or a non-numeric field throws, leaving the earlier records already
		// added. Example: "7,1,Wake,Time to play,0,0,20,30,1" yields a daily event with id 7 at
		// 20:30.
		SDKDebug.Log("ParseStrToEvt()");
		
		if (evtStr == null || evtStr == "" || evtStr.indexOf(",") == -1) {
			SDKDebug.Log("ParseStrToEvt参数错误");
			return;
		}

		String[] params = evtStr.split("#");
		int evtLeng = params.length;
		//循环定义事件
		for (int i = 0; i < evtLeng; i++) {
			String[] evtParms = params[i].split(",");
			EventInfo evtInfo = new EventInfo();
			evtInfo.id = Integer.parseInt(evtParms[0]);
			evtInfo.type =  Integer.parseInt(evtParms[1]);
			evtInfo.title = evtParms[2];
			evtInfo.content = evtParms[3];
			evtInfo.month =  Integer.parseInt(evtParms[4]);
			evtInfo.day = Integer.parseInt(evtParms[5]);
			evtInfo.hour = Integer.parseInt(evtParms[6]);
			evtInfo.min =  Integer.parseInt(evtParms[7]);
			evtInfo.isActive = Integer.parseInt(evtParms[8]);
			eventlist.add(evtInfo);
		}
		SDKDebug.Log("eventlist初始化完成：共" + evtLeng   + "条");
	}
	
	private void SetDayNotice(EventInfo evtInfo){
		Intent intent = new Intent(ACTION_EVENT_ALARM);
		intent.putExtra("id", evtInfo.getId());
		intent.putExtra("type", evtInfo.getType());
		intent.putExtra("title", evtInfo.getTitle());
		intent.putExtra("content", evtInfo.getContent());
		intent.putExtra("day", evtInfo.getDay());
		intent.putExtra("month", evtInfo.getMonth());
		intent.putExtra("hour", evtInfo.getHour());
		intent.putExtra("min", evtInfo.getMin());
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// The request code is the event id; FLAG_UPDATE_CURRENT refreshes the extras of an
		// existing matching PendingIntent, and cancel below matches the same id.
		PendingIntent pi = PendingIntent.getBroadcast(ct, evtInfo.getId(),  intent,  PendingIntent.FLAG_UPDATE_CURRENT);
		
		calendar.set(Calendar.HOUR_OF_DAY, evtInfo.getHour());
		calendar.set(Calendar.MINUTE, evtInfo.getMin());
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		// Today at hour:min with seconds cleared; if that moment has passed it moves a day on,
		// e.g. at 21:00 a 20:30 event becomes tomorrow 20:30.
		long alarmTime =  calendar.getTimeInMillis();         //设置时间 
		SDKDebug.Log("alarmTime: "+alarmTime);
		//如果闹钟当前时间已经过期；时间+24小时;
		if(alarmTime < System.currentTimeMillis()) 
			alarmTime += DayTime;
	 
		//isActive为0时取消提醒，否则设置每天重复提醒
		if(evtInfo.isActive == 0) 
			am.cancel(pi);
		else{
			// Repeats every 86,400,000 ms from the first time; the "PlatFormNotic" callback
			// reports the id and title only for events that were actually scheduled.
			am.setRepeating(AlarmManager.RTC_WAKEUP,alarmTime,DayTime, pi);
			SsjSDK.getInstance().CallBack("PlatFormNotic", "id"+evtInfo.getId()+"title"+evtInfo.getTitle());
		}
	}
	
	private void SetWeekNotice(EventInfo evtInfo){
		Intent intent = new Intent(ACTION_EVENT_ALARM);
		intent.putExtra("id", evtInfo.getId());
		intent.putExtra("type", evtInfo.getType());
		intent.putExtra("title", evtInfo.getTitle());
		intent.putExtra("content", evtInfo.getContent());
		intent.putExtra("day", evtInfo.getDay());
		intent.putExtra("month", evtInfo.getMonth());
		intent.putExtra("hour", evtInfo.getHour());
		intent.putExtra("min", evtInfo.getMin());
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		PendingIntent pi = PendingIntent.getBroadcast(ct, evtInfo.getId(),  intent,  PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Calendar.SUNDAY is 1, so day 0 means Sunday and day 6 Saturday; setting DAY_OF_WEEK
		// picks that day in the current week, which may already be past, hence the 7-day shift
		// below.
		calendar.set(Calendar.DAY_OF_WEEK, evtInfo.getDay()+1);
		calendar.set(Calendar.HOUR_OF_DAY, evtInfo.getHour());
		calendar.set(Calendar.MINUTE, evtInfo.getMin());
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		long alarmTime =  calendar.getTimeInMillis();         //设置时间 
		SDKDebug.Log("alarmTime: "+alarmTime);
		//如果闹钟当前时间已经过期；时间+7天;
		if(alarmTime < System.currentTimeMillis()) 
			alarmTime += 7*  DayTime;
	 
		//isActive为0时取消提醒，否则设置每周重复提醒
		if(evtInfo.isActive == 0) 
			am.cancel(pi);
		else{
			// Repeats every 604,800,000 ms, one week, from the first time.
			am.setRepeating(AlarmManager.RTC_WAKEUP,alarmTime, 7 * DayTime, pi);
			SsjSDK.getInstance().CallBack("PlatFormNotic", "id"+evtInfo.getId()+"title"+evtInfo.getTitle());
		}
	}
	
	//不登录闹钟设置 
	private void SetNoLoginNotice(EventInfo evtInfo){
		Intent intent = new Intent(ACTION_EVENT_ALARM);
		intent.putExtra("id", evtInfo.getId());
		intent.putExtra("type", evtInfo.getType());
		intent.putExtra("title", evtInfo.getTitle());
		intent.putExtra("content", evtInfo.getContent());
		intent.putExtra("day", evtInfo.getDay());
		intent.putExtra("month", evtInfo.getMonth());
		intent.putExtra("hour", evtInfo.getHour());
		intent.putExtra("min", evtInfo.getMin());
		PendingIntent pi = PendingIntent.getBroadcast(ct, evtInfo.getId(),  intent,  PendingIntent.FLAG_UPDATE_CURRENT);	
		// Cancelled first so every init restarts the countdown; an inactive event just stays
		// cancelled.
		am.cancel(pi);
		if(evtInfo.isActive == 0) 
			return;
		 
		// The cast to long comes before the multiply, so large day counts do not overflow int;
		// hour and min are not used. Example: day 3 fires once, 259,200,000 ms after now.
		long alarmTime = (long) evtInfo.getDay() * DayTime+System.currentTimeMillis();
		am.set(AlarmManager.RTC_WAKEUP, alarmTime, pi);			
	}

	
	//服务器返回条件号 触发 设置条件闹钟
	public void SetConditionNotice(int second){
		// Does nothing unless InitEvent saw a type 3 record.
		if(ConditionEvtInfo == null) 
			return;
			
		Intent intent = new Intent(ACTION_EVENT_ALARM);
		intent.putExtra("id", ConditionEvtInfo.getId());
		intent.putExtra("type", ConditionEvtInfo.getType());
		intent.putExtra("title", ConditionEvtInfo.getTitle());
		intent.putExtra("content", ConditionEvtInfo.getContent());
		intent.putExtra("day", ConditionEvtInfo.getDay());
		intent.putExtra("month", ConditionEvtInfo.getMonth());
		intent.putExtra("hour", ConditionEvtInfo.getHour());
		intent.putExtra("min", ConditionEvtInfo.getMin());
		PendingIntent pi = PendingIntent.getBroadcast(ct, ConditionEvtInfo.id,  intent,  PendingIntent.FLAG_UPDATE_CURRENT);					
		// One-shot alarm the given number of seconds from now, e.g. 3600 fires in an hour; calling
		// again replaces the pending one, since the id is the same.
		long alarmTime =System.currentTimeMillis()+second*1000;
 
		SDKDebug.Log("alarmTime=" +alarmTime);
		am.set(AlarmManager.RTC_WAKEUP, alarmTime, pi);	
	}
	
	
	/**
	 * Re-reads the AlarmManager from the given context so it can run before InitEvent; the ct
	 * field is not set here.
	 */
	public  void OnTestNotice(Context ct,int second){
		//测试提醒
		SDKDebug.Log("OnTestNotice()="+second);
		am = (AlarmManager) ct.getSystemService(Context.ALARM_SERVICE);
		if(am == null)
			SDKDebug.Log("am == null");
				
		SDKDebug.Log("OnTestNotice()  1");
	
		
		Intent intent = new Intent(ACTION_EVENT_ALARM);
		intent.putExtra("id", 1);
		// Type ConditionEvent, so EventReceiver skips its time checks and posts the notification
		// directly.
		intent.putExtra("type", ConditionEvent);
		intent.putExtra("title","title");
		intent.putExtra("content", "content");
		intent.putExtra("day", 1);
		intent.putExtra("month", 1);
		intent.putExtra("hour", 1);
		intent.putExtra("min", 0);
		SDKDebug.Log("OnTestNotice()  2");
		
		
		// Request code 1 matches the PendingIntent of an event with id 1, so this test alarm
		// replaces that event's alarm.
		PendingIntent pi = PendingIntent.getBroadcast(ct, 1,  intent,  PendingIntent.FLAG_UPDATE_CURRENT);				
		long alarmTime =System.currentTimeMillis()+second*1000;
 
		am.set(AlarmManager.RTC_WAKEUP, alarmTime, pi);	
		SDKDebug.Log("OnTestNotice()  3");
		//格式化时间
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		String date = sdf.format(new Date(alarmTime));
		SDKDebug.Log("alarmTime=" +alarmTime+"  date="+date);
	}
}
