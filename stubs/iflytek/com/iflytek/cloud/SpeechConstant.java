// Stand-in for the iFlytek MSC speech SDK (not served by any registry): only what IflytekManager calls.
package com.iflytek.cloud;

public class SpeechConstant {
	public static final String LANGUAGE = "language";
	public static final String ACCENT = "accent";
	public static final String SAMPLE_RATE = "sample_rate";
	public static final String SPEECH_TIMEOUT = "speech_timeout";
	public static final String VAD_BOS = "vad_bos";
	public static final String VAD_EOS = "vad_eos";
	public static final String ASR_PTT = "asr_ptt";
	public static final String ASR_AUDIO_PATH = "asr_audio_path";
}
