/*
 * Wraps a speech recognizer for recording, dictation results, conversion of the recorded PCM to
 * AMR, and playback. Init creates the speech utility and recognizer, applies the dictation
 * parameters and makes a MediaPlayer; every other call uses those objects, so Init must run first.
 * startTalk remembers the output folder and starts listening. Each result is passed to SsjSDK as
 * "IflytekTalkCallBack", and the final result converts the recording and sends "IflytekEndTalk",
 * which an error also sends. onDestroy releases the recognizer and player.
 */
package com.bralavio.ssjsdklib;

import android.content.Context;
import android.media.AmrInputStream;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IflytekManager {
	
	private static IflytekManager uniqueInstance;
	private static String TAG = "IatDemo";

	private IflytekManager() {
	}

	public static IflytekManager getInstance() {
		if (uniqueInstance == null)
			uniqueInstance = new IflytekManager();
		return uniqueInstance;
	}

	Context _context; // 上下文
	private SpeechRecognizer mIat;
	private MediaPlayer mMediaPlayer;
	/**
	 * Read by pcm2amr as its input file; filled in by Init from the external storage directory.
	 */
	String pcmpath = "";// 用于文件转码
	private String amrPath;

	/**
	 * The recognizer writes the recorded audio here (see setParam), and PlayLocalVoice plays this
	 * file.
	 */
	private final String VoicePath = "/sdcard/UnityVoice/wavaudio.pcm";

	public void Init(Context context) {

		_context = context;
		// 创建语音配置对象
		SpeechUtility.createUtility(context, "engine_mode=msc,appid=YOUR_APP_ID");

		Log.d(TAG, "Init");
		// 1.创建SpeechRecognizer对象
		mIat = SpeechRecognizer.createRecognizer(context, mInitListener);
		setParam(); // 设置听写参数

		pcmpath = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ File.separator + "UnityVoice/wavaudio.pcm"; // 录音文件路径
		// Releases any earlier player, so repeated Init calls do not leave one behind.
		initMediaplayer();
	}

	private void initMediaplayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mMediaPlayer = new MediaPlayer();
	}

	// 2.初始化监听器。
	private InitListener mInitListener = new InitListener() {
		@Override
		public void onInit(int code) {
			Log.d(TAG, "SpeechRecognizer init() code = " + code);
			if (code != ErrorCode.SUCCESS) {
				showTip("初始化失败,错误码：" + code);
			}
		}
	};

	private void showTip(String str) {
		SsjSDK.getInstance().ShowToastMsg(str);
	}

	// 取消听写
	public void cancelTalk() {
		// 取消当前Session
		if (mIat.isListening()) {
			// Only acts while a session is listening, so an idle call does nothing.
			mIat.cancel();
			mIat.stopListening();
		}
	}

	// 开始听写
	public void startTalk(String path) {
		// Stored for onResult, which writes the AMR file into this folder when the last result
		// arrives. The path is joined directly with "wavaudio.amr", so it must end in a separator:
		// "/sdcard/Voice/" gives "/sdcard/Voice/wavaudio.amr".
		amrPath = path;
		int ret = mIat.startListening(recognizerListener);
		if (ret != ErrorCode.SUCCESS)
			showTip("听写失败,错误码：" + ret);
	}

	// 结束听写
	public void stopTalk() {

		if (mIat.isListening()) {
			mIat.stopListening();
		}

	}

	// 5.参数设置
	private void setParam() {
		mIat.setParameter(SpeechConstant.LANGUAGE, "zh_cn"); // zh_cn为普通话
		mIat.setParameter(SpeechConstant.ACCENT, "mandarin");
		// 8000 Hz matches the 8 kHz 16-bit mono PCM that AmrInputStream encodes in pcm2amr.
		mIat.setParameter(SpeechConstant.SAMPLE_RATE, "8000");

		mIat.setParameter(SpeechConstant.SPEECH_TIMEOUT, "30000");// 30s内没有语音返回就停止
		mIat.setParameter(SpeechConstant.VAD_BOS, "4000");// 前端点超时，没有4s说话就超时停止
		mIat.setParameter(SpeechConstant.VAD_EOS, "10000");// 后端点超时
		// 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点

		mIat.setParameter(SpeechConstant.ASR_PTT, "1");
		// 设置音频保存路径，设置路径为sd卡请注意WRITE_EXTERNAL_STORAGE权限
		mIat.setParameter(SpeechConstant.ASR_AUDIO_PATH, VoicePath);
	}

	private RecognizerListener recognizerListener = new RecognizerListener() {
		@Override
		public void onVolumeChanged(int volume) {

		}

		@Override
		public void onBeginOfSpeech() {
		}

		@Override
		public void onEndOfSpeech() {
		}

		@Override
		public void onResult(RecognizerResult results, boolean isLast) {
			// Each result, partial or last, is parsed and forwarded right away, so the caller may
			// get several talk callbacks per session.
			String text = JsonParser.parseIatResult(results.getResultString());
			// 返回录音识别的内容
			SsjSDK.getInstance().CallBack("IflytekTalkCallBack", text);

			if (isLast) {
				try {
					// Conversion runs before the end callback, so the AMR file exists when
					// "IflytekEndTalk" arrives, unless the conversion failed.
					pcm2amr(amrPath);
				} catch (IOException e) {
					Log.e("error", "Failed to convert amr File:" + e.getMessage());
				}
				// 通知听写结束
				SsjSDK.getInstance().CallBack("IflytekEndTalk", "");
			}
		}

		@Override
		public void onError(SpeechError error) {
			// Also sends the end callback, so the caller learns the session ended on failure as
			// well.
			showTip("听写失败,错误码：" + error.getErrorCode());
			// 通知听写结束
			SsjSDK.getInstance().CallBack("IflytekEndTalk", "");
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

		}

	};

	public void onDestroy() {
		if (mIat != null) {
			// 退出时释放连接
			mIat.cancel();
			mIat.destroy();
		}
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	/**
	 * Writes the "#!AMR\n" magic header, then the encoded frames. The streams are closed even on
	 * an exception.
	 */
	private void pcm2amr(String path) throws IOException {
		// path: 是amr文件保存地址
		try (InputStream inStream = new FileInputStream(pcmpath); // pcm文件路径
				AmrInputStream aStream = new AmrInputStream(inStream)) {
			// path: 增加 wavaudio.amr文件名
			File file = new File(path + "wavaudio.amr");
			// Returns false when the file already exists; the FileOutputStream below truncates it
			// either way.
			file.createNewFile();
			try (OutputStream out = new FileOutputStream(file)) {

				byte[] buffer = new byte[1024];
				out.write('#');
				out.write('!');
				out.write('A');
				out.write('M');
				out.write('R');
				out.write('\n');
				int len;
				// Copies encoded bytes until read returns -1 at the end of the PCM input.
				while ((len = aStream.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			}
		}
	}

	public void Play(String path) {
		// pcm转换成amr格式音频文件
		try {
			// Reconverts the last recording to amrPath each time, then plays the given path, which
			// may be a different file, even when the conversion fails.
			pcm2amr(amrPath);
		} catch (IOException e) {
			Log.e("error", "Failed to convert amr File:" + e.getMessage());
		}
		playSound(path);
	}

	public void PlayLocalVoice() {
		SDKDebug.Log("PlayLocalVoice()");
		// 播放本地的
		playSound(VoicePath);
	}

	public void playSound(String path) {
		try {
			// reset returns the player to idle, so setDataSource is allowed after earlier
			// playback; prepare is synchronous and blocks until the file is ready.
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(path);// 重新设置要播放的音频源

			mMediaPlayer.prepare();// 准备
			mMediaPlayer.start();// 开始播放
			mMediaPlayer.setLooping(false);// 不循环播放
		} catch (IOException e) {
			// A missing or unreadable file only prints a stack trace, and nothing is played.
			e.printStackTrace();
		}
	}

	public void stopSound() {
		// After stop, the next playSound resets the player before reusing it.
		mMediaPlayer.stop();
	}

}
