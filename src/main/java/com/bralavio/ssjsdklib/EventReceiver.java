/*
 * Handles the reminder broadcasts scheduled by EventManager and decides whether to show a
 * notification. Daily and weekly events are dropped when they arrive away from their configured
 * time or weekday, and condition events pass straight through. A no-login event first cancels the
 * alarms registered with request codes 1 to 3. A notification is posted only while the app's
 * package is not the top task, and tapping it launches the activity class stored in SsjSDK.
 */
package com.bralavio.ssjsdklib;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.List;

public class EventReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SDKDebug.Log("EventReceiver.onReceive()"+intent.getAction());

		
		
		// Defaults to 0 when the extra is missing; 0 matches no type, so such a broadcast skips
		// the checks and is shown.
		int eventtype = intent.getIntExtra("type",0);
		//非不登录事件
		if(eventtype != EventManager.NoLoginEvent){
	        Calendar mCalendar = Calendar.getInstance();
	        mCalendar.setTimeInMillis(System.currentTimeMillis());//获取系统时间
	        //每天的事件特殊处理
	        if(eventtype == EventManager.EveryDayEvent){
	        	int time1 = intent.getIntExtra("hour",0)*60 + intent.getIntExtra("min", 0);
	        	int time2 = mCalendar.get(Calendar.HOUR_OF_DAY)*60+mCalendar.get(Calendar.MINUTE);
	        	// Both times are minutes since midnight: an alarm for 20:30 (1230) arriving at
	        	// 20:45 (1245) differs by 15 and is dropped. Near midnight, 23:55 against 00:02
	        	// gives 1428, so it is dropped too.
	        	if(Math.abs(time1 - time2) > 10){
	        		//误差超过10分钟不提示
	        		SDKDebug.Log("误差超过10分钟不弹提示 time1="+time1+" time2="+time2);
	        		return;
	        	}                	
	        }
	        
	        //如果是条件，服务器总能正确处理,不处理
	        if(eventtype ==EventManager. ConditionEvent){
	      
	        }else
	        //如果是每周事件，则要判断星期几 
	        if(eventtype ==EventManager. WeekEvent){
	        	// Adds 1 as EventManager does, so day 0 compares against Calendar.SUNDAY.
	        	int evtday = intent.getIntExtra("day", 0)+1;

	            if(evtday != mCalendar.get(Calendar.DAY_OF_WEEK)){	            	
	                return;
	            }
	        }
	          	        
		}else{
			CancelDayNotice(context);
		}
		
		notification(intent.getIntExtra("id", 0),context,intent.getStringExtra("title"),intent.getStringExtra("content"));
		
	}
	
	 protected boolean isTopActivity(Context ct){
	        String packageName = ct.getPackageName();
	        ActivityManager activityManager = (ActivityManager) ct.getSystemService(
	                Context.ACTIVITY_SERVICE );

	        // getRunningTasks(1) returns at most the top task; an empty list counts as not on top.
	        List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);
	        	        
	        if(tasksInfo.size() > 0){               	   
	        	return (packageName.equals(tasksInfo.get(0).topActivity.getPackageName()));

	        }

	        return false;
	 }	    
public void  OnTestNotice(Context ct){                                                                
	notification(1, ct, "title", "content");
}

private void CancelDayNotice(Context ct){
	 AlarmManager am = (AlarmManager) ct.getSystemService(Context.ALARM_SERVICE);
	  Intent intent = new Intent(EventManager.ACTION_EVENT_ALARM);    	
	  // Extras are not part of PendingIntent matching, so a bare intent with the same action and
	  // request code finds the alarm scheduled for event id 1, and likewise 2 and 3 below.
	  PendingIntent pi = PendingIntent.getBroadcast(ct, 1,  intent,  PendingIntent.FLAG_UPDATE_CURRENT);
	  am.cancel(pi);
	  
	  pi = PendingIntent.getBroadcast(ct, 2,  intent,  PendingIntent.FLAG_UPDATE_CURRENT);
	  am.cancel(pi);
	  
	  pi = PendingIntent.getBroadcast(ct, 3,  intent,  PendingIntent.FLAG_UPDATE_CURRENT);
	  am.cancel(pi);
	  SDKDebug.Log("CancelDayNotice() 取消每日提示");
}

private void notification(int id,Context context, String title , String content) {

  	   // No notification is posted while the app itself is in the foreground.
  	   if(!isTopActivity(context)){	

      
        NotificationManager manager = (NotificationManager)
     	   context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The icon id and ActiveClass come from SsjSDK.InitSDKLlib, which must have run in this
        // process.
        Notification notification = new Notification(SsjSDK.getInstance().iconId,content,
     	        System.currentTimeMillis());
      
        //该通知使用默认的铃声、振动和灯光
        notification.defaults = Notification.DEFAULT_ALL;
        //点击通知后自动清除
        notification.flags = Notification.FLAG_AUTO_CANCEL;


        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        intent.setClass(context, SsjSDK.getInstance().ActiveClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        
        PendingIntent pi = PendingIntent.getActivity(context.getApplicationContext(), 0,
     		   intent, 0);

        //消息通知栏     

        notification.setLatestEventInfo(context.getApplicationContext(), title, content,pi);

        // The event id is the notification id, so a repeat of the same event replaces its earlier
        // notification.
        manager.notify(id, notification);

        
       }
}

}
