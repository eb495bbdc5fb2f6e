/*
 * Plays dial-pad key tones from a SoundPool that is replaced in two steps. createDialRings or
 * createRingsFromFile builds a pending pool from a directory, falling back key by key to the
 * default raw tones. soundIsChangedFinished then releases the active pool and makes the pending
 * one active. playSound uses only the active pool, so a new set is not heard until the swap. Every
 * public method is synchronized on the single instance, which keeps the two pools consistent
 * across threads.
 */
package com.brasanix.tools;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.text.TextUtils;

import com.bribevio.R;
import com.dorlatec.download.CBUserFileAdapter;
import com.keepc.base.CustomLog;

import java.io.File;

/**
 * 拨号盘按键音：0~9为数字键，10为*，11为#。
 * 新的一套按键音先装入待用的SoundPool（异步加载），soundIsChangedFinished()时才换上使用。
 * 主题按键音文件放在主题目录下，按键号为文件名（0.ogg ... 9.ogg、10.ogg、11.ogg，扩展名不限），缺少的键用默认音
 */
@SuppressWarnings("deprecation")
public class CBTonePlayer {
	private static final String TAG = "CBTonePlayer";
	private static final int TONE_COUNT = 12;
	private static final int[] DEFAULT_RINGS = { R.raw.dialbell0, R.raw.dialbell1, R.raw.dialbell2,
			R.raw.dialbell3, R.raw.dialbell4, R.raw.dialbell5, R.raw.dialbell6, R.raw.dialbell7,
			R.raw.dialbell8, R.raw.dialbell9, R.raw.dialbell10, R.raw.dialbell11 };

	/**
	 * Created on the first getInstance call.
	 */
	private static CBTonePlayer instance;

	/**
	 * Application context set by createDialRings. Until it is set, keys without a file get no
	 * tone.
	 */
	private Context mContext;
	/** 正在使用的按键音 **/
	private SoundPool mSoundPool;
	private int[] mSoundIds;
	/** 已加载、等待换上的按键音 **/
	private SoundPool mNewSoundPool;
	private int[] mNewSoundIds;

	private CBTonePlayer() {
	}

	public static synchronized CBTonePlayer getInstance() {
		if (instance == null) {
			instance = new CBTonePlayer();
		}
		return instance;
	}

	/**
	 * 加载按键音：用户设置过主题按键音时用主题目录中的文件，否则用默认音
	 */
	public synchronized void createDialRings(Context context) {
		mContext = context.getApplicationContext();
		String musicPath = CBUserFileAdapter.getDialMusicPath(mContext);
		loadRings(TextUtils.isEmpty(musicPath) ? null : new File(musicPath));
	}

	/**
	 * 加载主题目录中的按键音
	 */
	public synchronized void createRingsFromFile(String dir) {
		loadRings(TextUtils.isEmpty(dir) ? null : new File(dir));
	}

	/**
	 * 换上最近加载的一套按键音
	 */
	public synchronized void soundIsChangedFinished() {
		// Without a pending set there is nothing to swap, and the active pool keeps playing.
		if (mNewSoundPool == null) {
			return;
		}
		if (mSoundPool != null) {
			mSoundPool.release();
		}
		mSoundPool = mNewSoundPool;
		mSoundIds = mNewSoundIds;
		mNewSoundPool = null;
		mNewSoundIds = null;
	}

	public synchronized void playSound(int tone) {
		// Keys outside 0 to 11 are ignored. An id of 0 means nothing was loaded for that key.
		if (mSoundPool == null || tone < 0 || tone >= TONE_COUNT || mSoundIds[tone] == 0) {
			return;
		}
		mSoundPool.play(mSoundIds[tone], 1.0f, 1.0f, 0, 0, 1.0f);
	}

	private void loadRings(File dir) {
		// Loading again before a swap releases the unused pending pool, so only the latest set
		// waits.
		if (mNewSoundPool != null) {
			mNewSoundPool.release();
		}
		// A missing path or a path that is not a directory gives null, so every key falls back to
		// the default tone when mContext is set.
		File[] files = dir != null && dir.isDirectory() ? dir.listFiles() : null;
		SoundPool pool = new SoundPool(TONE_COUNT, AudioManager.STREAM_MUSIC, 0);
		int[] ids = new int[TONE_COUNT];
		for (int i = 0; i < TONE_COUNT; i++) {
			File file = findToneFile(files, i);
			if (file != null) {
				// SoundPool.load returns an id while loading continues in the background, so a key
				// pressed right after the swap may not play yet.
				ids[i] = pool.load(file.getAbsolutePath(), 1);
			} else if (mContext != null) {
				ids[i] = pool.load(mContext, DEFAULT_RINGS[i], 1);
			}
		}
		CustomLog.d(TAG, "rings loaded from " + (files != null ? dir.getPath() : "default"));
		mNewSoundPool = pool;
		mNewSoundIds = ids;
	}

	/** 目录中名为"按键号.扩展名"的文件 **/
	private static File findToneFile(File[] files, int tone) {
		if (files == null) {
			return null;
		}
		String name = String.valueOf(tone);
		for (File file : files) {
			String fileName = file.getName();
			int dot = fileName.lastIndexOf('.');
			// Compares the part before the last dot. "10.ogg" and "10" match key 10, ".10" is
			// compared whole and matches nothing, and "1.0.ogg" gives "1.0", which also matches
			// nothing. When "3.ogg" and "3.wav" both exist, the first one in the listing wins.
			if (file.isFile() && (dot > 0 ? fileName.substring(0, dot) : fileName).equals(name)) {
				return file;
			}
		}
		return null;
	}
}
