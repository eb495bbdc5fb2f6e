/*
 * Fetches ad slot data for a city on a background thread and caches each of up to eight slots as
 * raw JSON text in KcUserConfig under the JKey_AdInfo*Key names. requestAdInfo builds the ad_info
 * query from the stored user id and brand id, then hands it to GetMethod. GetMethod performs the
 * GET through KcHttpTools and, when detection is switched on in config, counts consecutive failed
 * requests across calls. After more than three failures it fetches a comma-separated host list,
 * retries the same URL against each host, and stores the first one that answers as the new URI
 * prefix. isWifi tells the HTTP helper whether the active network is WiFi.
 */
package com.brasanix.movie;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.bribevio.R;
import com.keepc.base.CustomLog;
import com.keepc.base.KcHttpTools;
import com.keepc.base.KcNetWorkInfo;
import com.keepc.base.KcUserConfig;
import com.keepc.json.me.JSONException;
import com.keepc.json.me.JSONObject;

/**
 * 获取广告位数据
 */
public class RequestAds {

	public final static String JKey_AdCity = "JKey_AdCity";// 广告城市
	/**
	 * The eight slot keys pair one-to-one with the keys "1" to "8" of the response's data object,
	 * and each holds that slot's JSON text.
	 */
	public final static String JKey_AdInfoFirstKey = "JKey_AdInfoFirstKey";// 第一个广告
	public final static String JKey_AdInfoSecondKey = "JKey_AdInfoSecondKey";// 第二个广告
	public final static String JKey_AdInfoThirdKey = "JKey_AdInfoThirdKey";// 第三个广告
	public final static String JKey_AdInfoFourKey = "JKey_AdInfoFourKey";// 第四个广告
	public final static String JKey_AdInfoFiveKey = "JKey_AdInfoFiveKey";// 第五个广告
	public final static String JKey_AdInfoSixKey = "JKey_AdInfoSixKey";// 第六个广告
	public final static String JKey_AdInfoSevenKey = "JKey_AdInfoSevenKey";// 第七个广告
	public final static String JKey_AdInfoEightKey = "JKey_AdInfoEightKey";// 第八个广告

	public final static String JKey_AdInfoUrl = "JKey_AdInfoUrl";// 广告url
	private static String TAG = "RequestAds";

	/**
	 * 获取广告位信息
	 */
	public static void requestAdInfo(String city, final Context context) {
		// A null or empty city falls back to a fixed default, so the query always carries a
		// non-empty city parameter.
		if (TextUtils.isEmpty(city)) {
			city = "深圳市";
		}
		final String c = city;
		new Thread(new Runnable() {
			@Override
			public void run() {

				// A missing user id becomes an empty string, so the query reads "uid=" rather than
				// "uid=null".
				String KC_id = KcUserConfig.getDataString(context, "PREFS_ID_OF_KC");
				if (TextUtils.isEmpty(KC_id)) {
					KC_id = "";
				}
				String brandid = KcUserConfig.getDataString(context, "DfineBrandid");
				String url = context.getResources().getString(R.string.uri_ad);
				url += "/ad_info?";
				url += "uid=" + KC_id;
				url += "&brandid=" + brandid;
				url += "&city=" + c;

				// GetMethod returns null on any failure, and then nothing is written, so the
				// previously cached slots stay in place.
				JSONObject getObj = GetMethod(url, context);
				if (getObj != null) {
					CustomLog.d(TAG, "广告位信息:" + getObj.toString());
					try {
						// Only slots present in the response are overwritten, and absent ones keep
						// their old value. For example, data {"1":[...],"3":{...}} rewrites only
						// the first and third keys. toString stores arrays and objects as JSON
						// text.
						if (getObj.has("data")) {
							JSONObject adData = getObj.getJSONObject("data");
							Object arrayData;
							if (adData.has("1")) {
								arrayData = adData.get("1");
								KcUserConfig.setData(context, JKey_AdInfoFirstKey, arrayData.toString());
							}
							if (adData.has("2")) {
								arrayData = adData.get("2");
								KcUserConfig.setData(context, JKey_AdInfoSecondKey, arrayData.toString());
							}
							if (adData.has("3")) {
								arrayData = adData.get("3");
								KcUserConfig.setData(context, JKey_AdInfoThirdKey, arrayData.toString());
							}
							if (adData.has("4")) {
								arrayData = adData.get("4");
								KcUserConfig.setData(context, JKey_AdInfoFourKey, arrayData.toString());
							}
							if (adData.has("5")) {
								arrayData = adData.get("5");
								KcUserConfig.setData(context, JKey_AdInfoFiveKey, arrayData.toString());
							}
							if (adData.has("6")) {
								arrayData = adData.get("6");
								KcUserConfig.setData(context, JKey_AdInfoSixKey, arrayData.toString());
							}
							if (adData.has("7")) {
								arrayData = adData.get("7");
								KcUserConfig.setData(context, JKey_AdInfoSevenKey, arrayData.toString());
							}
							if (adData.has("8")) {
								arrayData = adData.get("8");
								KcUserConfig.setData(context, JKey_AdInfoEightKey, arrayData.toString());
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

	}

	/**
	 * 发送Get请求
	 */
	public static JSONObject GetMethod(String uri, Context mcontext) {
		JSONObject jobj = null;
		try {
			String oldurl = uri;
			KcHttpTools t = new KcHttpTools();
			jobj = t.doGetMethod(uri, isWifi(mcontext));
			// The failover logic runs only when this config flag is set; otherwise the result of
			// the single GET is returned as is.
			boolean isOpen = KcUserConfig.getDataBoolean(mcontext, "DfineIsOpenDetectionServer", false);
			if (isOpen) {
				if (jobj == null) { // 链接超时
					// TimeoutCount persists between calls and counts consecutive null responses.
					// With a stored value of 1, it becomes 2 and is saved. With a stored value of
					// 3, it becomes 4, which exceeds 3, so host probing starts on this fourth
					// consecutive failure.
					int count = KcUserConfig.getDataInt(mcontext, "TimeoutCount");
					count += 1; // 超时次数加1
					if (count > 3) { // 控制开始动态获取IP
						int nettype = KcNetWorkInfo.getSelfNetworkType(mcontext);
						// With no network at all, probing cannot succeed, so the counter is reset
						// to 0 and null is returned.
						if (nettype == KcNetWorkInfo.NETWORK_NONE) {// 没有网络
							KcUserConfig.setData(mcontext, "TimeoutCount", 0);
							return jobj;
						}
						String ipStr = "";
						try {
							// The address endpoint is expected to return JSON with an "ipaddr"
							// field. A JSONException leaves ipStr empty, which splits into a
							// single empty host.
							JSONObject jsonIp = t.doGetMethod(KcUserConfig.getDataString(mcontext, "DfineAddrurl"), isWifi(mcontext));
							ipStr = jsonIp.getString("ipaddr");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						String[] ips = ipStr.replace("\n", "").replace(" ", "").split(",");
						for (String ip : ips) {
							String url = "http://" + ip;
							String uri_prefix = KcUserConfig.getDataString(mcontext, "DfineUri_prefix");
							String temp = oldurl.replace(uri_prefix, url);
							jobj = t.doGetMethod(temp, isWifi(mcontext));
							if (jobj != null) {
								// The first host that answers is saved under both prefix keys, so
								// later URLs built from DfineUri_prefix use it, and the failure
								// counter is cleared. If no host answers, the stored count is left
								// unchanged and the next failure probes again.
								KcUserConfig.setData(mcontext, "UriPrefix", url);
								// 开放接口的IP
								KcUserConfig.setData(mcontext, "DfineUri_prefix", url);
								KcUserConfig.setData(mcontext, "TimeoutCount", 0);
								break;
							}
						}
					} else {
						KcUserConfig.setData(mcontext, "TimeoutCount", count);
					}
				} else {
					KcUserConfig.setData(mcontext, "TimeoutCount", 0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return jobj;
	}

	public static boolean isWifi(Context mcontext) {
		ConnectivityManager connMng = (ConnectivityManager) mcontext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInf = connMng.getActiveNetworkInfo();
		// This returns false when there is no active network or the active type name is anything
		// other than "WIFI".
		if (netInf != null && "WIFI".equals(netInf.getTypeName())) {
			return true;
		}
		return false;
	}
}
