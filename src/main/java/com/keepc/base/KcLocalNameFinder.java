/*
 * Normalises a phone number and maps it to a province and city through a prefix table loaded once
 * from an asset. findLocalName calls formatNumber, derives a 7-digit mobile key or a 3- or 4-digit
 * area code, and looks it up in the shared map built by the synchronized getLocalData. isITT
 * stands apart and only classifies international numbers.
 */
package com.keepc.base;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * 号码归属地查询。数据在assets/kc_local_name.txt（每行：前缀 省 市），第一次查询时读入并缓存。
 * 手机号按前7位查，固话按区号查（010、02x为3位，其余4位）。读文件较慢，不要在UI线程首次调用。
 */
public class KcLocalNameFinder {
	private static final String TAG = "KcLocalNameFinder";
	private static final String DATA_FILE = "kc_local_name.txt";
	/** 前缀 -> {省, 市} **/
	private static Map<String, String[]> sLocalData;

	/**
	 * 查询归属地，查不到返回""
	 * 
	 * @param onlyCity true只返回城市（如"深圳"），false返回"省 市"（如"广东 深圳"）
	 */
	public static String findLocalName(String number, boolean onlyCity, Context context) {
		String num = formatNumber(number);
		String key = null;
		// The pattern needs at least 7 digits, so substring(0, 7) always fits; "13800138000" gives
		// the key "1380013".
		if (num.matches("1[3-9][0-9]{5,}")) {
			key = num.substring(0, 7);
		} else if (num.matches("0[1-9][0-9]{2,}")) {
			// "02088889999" gives "020" and "07551234567" gives "0755"; the pattern ensures at
			// least 4 characters, so both lengths fit.
			int len = (num.charAt(1) == '1' || num.charAt(1) == '2') ? 3 : 4;
			key = num.substring(0, len);
		}
		if (key == null) {
			return "";
		}
		String[] local = getLocalData(context).get(key);
		if (local == null) {
			return "";
		}
		return onlyCity ? local[1] : local[0] + " " + local[1];
	}

	/**
	 * 是否国际号码（00或+开头）
	 */
	public static boolean isITT(String number) {
		if (number == null) {
			return false;
		}
		String num = number.replaceAll("[\\s\\-()]", "");
		if (num.startsWith("+")) {
			// "+44..." is rewritten as "0044..." so both forms go through one pattern that needs
			// at least 7 digits in total.
			num = "00" + num.substring(1);
		}
		return num.matches("00[1-9][0-9]{4,}");
	}

	/**
	 * 去掉分隔符、国家码86（+86、0086、86加11位手机号）、IP长途前缀和手机号前加拨的0
	 */
	public static String formatNumber(String number) {
		if (number == null) {
			return "";
		}
		String num = number.replaceAll("[\\s\\-()]", "");
		if (num.startsWith("+86")) {
			num = num.substring(3);
		} else if (num.startsWith("0086")) {
			num = num.substring(4);
		} else if (num.matches("861[3-9][0-9]{9}")) {
			num = num.substring(2);
		}
		if (num.matches("(17951|12593|17909|17911|17901)[0-9]{7,}")) {
			num = num.substring(5);
		}
		// Runs after the country-code and prefix steps, so "013800138000" ends up as
		// "13800138000".
		if (num.matches("01[3-9][0-9]{9}")) {
			num = num.substring(1);
		}
		return num;
	}

	private static synchronized Map<String, String[]> getLocalData(Context context) {
		if (sLocalData == null) {
			Map<String, String[]> data = new HashMap<String, String[]>();
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(context.getAssets().open(DATA_FILE), "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.length() == 0 || line.startsWith("#")) {
						continue;
					}
					String[] parts = line.split("\\s+");
					// Lines with fewer than three whitespace-separated fields are skipped, and a
					// later line with the same prefix overwrites an earlier one.
					if (parts.length >= 3) {
						data.put(parts[0], new String[] { parts[1], parts[2] });
					}
				}
			} catch (IOException e) {
				CustomLog.e(TAG, "load " + DATA_FILE, e);
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
					}
				}
			}
			// The map is stored even if reading the asset failed, so a failed load is not retried
			// and every lookup then returns "".
			sLocalData = data;
		}
		return sLocalData;
	}
}
