// Stand-in for the iFlytek MSC speech SDK (not served by any registry): only what IflytekManager calls.
package com.iflytek.cloud;

public class SpeechError extends Exception {
}
