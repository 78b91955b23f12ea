package com.bralavio.ssjsdklib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

	/**
	 * Joins the first candidate word ("cw"[0]."w") of each element of "ws". Text that is not such
	 * JSON gives the words read so far.
	 */
	public static String parseIatResult(String json) {
		StringBuffer ret = new StringBuffer();
		try {
			JSONArray words = new JSONObject(json).getJSONArray("ws");
			for (int i = 0; i < words.length(); i++) {
				JSONArray items = words.getJSONObject(i).getJSONArray("cw");
				// Only the first candidate of each word is used. An empty "cw" throws, which ends
				// the loop with the words read so far.
				ret.append(items.getJSONObject(0).getString("w"));
			}
		} catch (JSONException e) {
			// Logged only when DEBUG_STATUS is 1, so otherwise a bad result fails silently.
			SDKDebug.Log("parseIatResult: " + e.getMessage());
		}
		return ret.toString();
	}
}
