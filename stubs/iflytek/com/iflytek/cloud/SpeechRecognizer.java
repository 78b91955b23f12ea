// Stand-in for the iFlytek MSC speech SDK (not served by any registry) and its cloud: only what
// IflytekManager calls, plus speak(), where the host says what the user speaks into the microphone.
package com.iflytek.cloud;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizer {
	/** What startListening returns when the app may not record audio. */
	public static final int NO_MICROPHONE = 1;
	/** The error when the user says nothing before the front-end timeout. */
	public static final int NO_SPEECH = 2;
	/** The error when the audio can't be saved to ASR_AUDIO_PATH. */
	public static final int AUDIO_NOT_SAVED = 3;

	private static byte[] spokenPcm = new byte[0];
	private static String[] spokenWords = new String[0];

	private final Context context;
	private final Map<String, String> params = new HashMap<String, String>();
	private RecognizerListener listener;

	private SpeechRecognizer(Context context) {
		this.context = context;
	}

	public static SpeechRecognizer createRecognizer(Context context, InitListener initListener) {
		SpeechRecognizer recognizer = new SpeechRecognizer(context);
		initListener.onInit(ErrorCode.SUCCESS);
		return recognizer;
	}

	/** The user speaks: 8 kHz 16-bit mono PCM, and the words the cloud recognises in it. */
	public static void speak(byte[] pcm, String... words) {
		spokenPcm = pcm;
		spokenWords = words;
	}

	public boolean setParameter(String key, String value) {
		params.put(key, value);
		return true;
	}

	public int startListening(RecognizerListener listener) {
		if (context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
			return NO_MICROPHONE;
		this.listener = listener;
		listener.onBeginOfSpeech();
		return ErrorCode.SUCCESS;
	}

	public boolean isListening() {
		return listener != null;
	}

	/**
	 * Ends the session: saves what was spoken to ASR_AUDIO_PATH, then gives one result a word, or an
	 * error when nothing was said.
	 */
	public void stopListening() {
		RecognizerListener l = listener;
		if (l == null)
			return;
		listener = null;
		l.onEndOfSpeech();
		byte[] pcm = spokenPcm;
		String[] words = spokenWords;
		speak(new byte[0]);
		try {
			saveAudio(pcm);
		} catch (IOException e) {
			l.onError(new SpeechError(AUDIO_NOT_SAVED));
			return;
		}
		if (words.length == 0)
			l.onError(new SpeechError(NO_SPEECH));
		for (int i = 0; i < words.length; i++) {
			boolean last = i == words.length - 1;
			l.onResult(new RecognizerResult("{\"sn\":" + (i + 1) + ",\"ls\":" + last + ",\"bg\":0,\"ed\":0,\"ws\":[{\"bg\":0,\"cw\":[{\"sc\":0.0,\"w\":"
					+ JSONObject.quote(words[i]) + "}]}]}"), last);
		}
	}

	private void saveAudio(byte[] pcm) throws IOException {
		String path = params.get(SpeechConstant.ASR_AUDIO_PATH);
		if (path == null)
			return;
		File file = new File(path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(pcm);
		} finally {
			out.close();
		}
	}

	public void cancel() {
		listener = null;
	}

	public boolean destroy() {
		listener = null;
		return true;
	}
}
