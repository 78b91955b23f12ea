// Stand-in for the iFlytek MSC speech SDK (not served by any registry): only what IflytekManager calls.
package com.iflytek.cloud;

public class RecognizerResult {
	private final String json;

	RecognizerResult(String json) {
		this.json = json;
	}

	public String getResultString() {
		return json;
	}
}
