package com.bralavio.ssjsdklib;

/**
 * Implemented by the game and handed to SsjSDK.InitSDKLlib; receives every SsjSDK.CallBack.
 */
public interface SDKCallBack {
	/**
	 * For example, fun "IflytekTalkCallBack" with one recognised word as param.
	 */
	public void CallBack(String fun, String param);
}
