/*
 * Stand-in for the VoIP engine SDK (com.gl.softphone): the system audio settings around a call.
 * initMediaConfig saves the mode, speaker and microphone state and switches to call audio;
 * restoreMediaConfig puts the saved state back.
 */
package com.gl.softphone;

import android.media.AudioManager;

public class SystemMediaConfig {

	/** 通话用的 AudioManager，AudioPlayer 也用它 */
	static AudioManager sAudioManager = null;

	private static boolean sSaved = false;
	private static int sMode;
	private static boolean sSpeakerOn;
	private static boolean sMicMute;

	public static synchronized void initMediaConfig(AudioManager audioManager) {
		if (audioManager == null) {
			return;
		}
		sAudioManager = audioManager;
		if (!sSaved) {
			sMode = audioManager.getMode();
			sSpeakerOn = audioManager.isSpeakerphoneOn();
			sMicMute = audioManager.isMicrophoneMute();
			sSaved = true;
		}
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		audioManager.setSpeakerphoneOn(false);
		audioManager.setMicrophoneMute(false);
	}

	public static synchronized void restoreMediaConfig(AudioManager audioManager) {
		if (audioManager == null || !sSaved) {
			return;
		}
		audioManager.setMode(sMode);
		audioManager.setSpeakerphoneOn(sSpeakerOn);
		audioManager.setMicrophoneMute(sMicMute);
		sSaved = false;
	}
}
