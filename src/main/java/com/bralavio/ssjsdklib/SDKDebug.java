package com.bralavio.ssjsdklib;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

public class SDKDebug {

	private static SDKDebug uniqueInstance;
	private static String TAG = "SsjSDK";

	public static SDKDebug getInstance() {
		if (uniqueInstance == null)
			uniqueInstance = new SDKDebug();
		return uniqueInstance;
	}

	// 只在 DEBUG_STATUS 为 1 时输出日志
	public static void Log(String msg) {
		// Read on every call, so changing DEBUG_STATUS takes effect at once.
		if (SsjSDK.DEBUG_STATUS == 1)
			Log.d(TAG, msg);
	}

	// The game calls from its own thread, so the toast is posted to the main thread.
	public void ShowToastMsg(final String msg) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// mContext is read when the runnable runs, so InitSDKLlib must have set it by
				// then.
				Toast.makeText(SsjSDK.getInstance().mContext, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
