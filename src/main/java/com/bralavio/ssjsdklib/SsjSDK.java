/*
 * Holds process-wide SDK settings in one shared instance: the context, notification icon id,
 * launch activity class and callback handler set by InitSDKLlib, which must run before
 * notifications or callbacks are used. CallBack forwards events to the handler, or only logs when
 * none is set.
 */
package com.bralavio.ssjsdklib;

import android.content.Context;

public class SsjSDK {
	/************** common variable 全局变量************/
	public static SsjSDK uniqueInstance;
	public Context mContext = null;
	public int iconId = 0;
 
	public Class ActiveClass = null;
	private SDKCallBack mCallBack = null;
	
	public static  int DEBUG_STATUS = 1;
	
	
	SsjSDK(){
		
	}
	
	static public SsjSDK getInstance(){		
		if(uniqueInstance == null){
			SDKDebug.Log("SsjSDK Init()");
			uniqueInstance = new SsjSDK();	
		}
		return uniqueInstance;
	}

	
	public void InitSDKLlib(Context ctx,int id,Class cls,SDKCallBack handler){
		SDKDebug.Log("InitSDKLlib");
		mContext = ctx;
		iconId = id;
		ActiveClass = cls;
		mCallBack = handler;
	}
	
	public void CallBack(String fun,String param){
		if(mCallBack == null)			
			SDKDebug.Log("SsjSDK/CallBack()  mCallBack == null");
		else
			mCallBack.CallBack(fun, param);
	}
	
	public void ShowToastMsg(String param){
		SDKDebug.getInstance().ShowToastMsg(param);
	}
	
	
}
