/*
 * Stand-in for the VoIP engine SDK (com.gl.softphone): the call's local audio. It plays a ringback
 * tone while the call is being set up (until the far end rings, SIP 180), puts the system in call
 * audio mode and switches the speaker, on the AudioManager given to SystemMediaConfig.
 */
package com.gl.softphone;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;

public class AudioPlayer {

	private static final String TAG = "AudioPlayer";
	private static final int RINGBACK_VOLUME = 80;

	private static AudioPlayer sInstance = null;

	private ToneGenerator mRingback = null;

	private AudioPlayer() {
	}

	public static synchronized AudioPlayer getInstance() {
		if (sInstance == null) {
			sInstance = new AudioPlayer();
		}
		return sInstance;
	}

	/** 在通话声道上循环播放回铃音，直到 stopRingBefore180Player */
	public synchronized void startRingBefore180Player() {
		if (mRingback != null) {
			return;
		}
		try {
			mRingback = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, RINGBACK_VOLUME);
			mRingback.startTone(ToneGenerator.TONE_SUP_RINGTONE);
		} catch (RuntimeException e) {
			// 系统拿不到音频资源时没有回铃音，通话照常
			Log.e(TAG, "ringback tone unavailable", e);
			mRingback = null;
		}
	}

	public synchronized void stopRingBefore180Player() {
		if (mRingback != null) {
			mRingback.stopTone();
			mRingback.release();
			mRingback = null;
		}
	}

	/** 通话语音开始：系统进入通话音频模式 */
	public void startAudioSetMode() {
		AudioManager audioManager = SystemMediaConfig.sAudioManager;
		if (audioManager != null && audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		}
	}

	/** 免提开关；第二个参数应用只传 0，这里不用 */
	public void setPlayoutSpeaker(boolean isSpeakerOn, int unused) {
		AudioManager audioManager = SystemMediaConfig.sAudioManager;
		if (audioManager != null) {
			audioManager.setSpeakerphoneOn(isSpeakerOn);
		}
	}
}
