/*
 * Builds signed requests to a remote common interface and applies the replies to stored settings
 * or rebroadcasts them. loadCofigInfo gathers the account id, hashed password and a brand
 * signature; sendRequest adds version and brand fields, serializes them with getBizInfo, and wraps
 * the result with a generated pid and an MD5 signature. sendRequestToService then posts on its own
 * thread, and the action string decides whether the reply is stored by a handler or broadcast raw.
 * loadVipState separately queries is_vip and stores the validity time. All values are read and
 * written through KcUserConfig, so SplashActivity's initialization must run before any of this.
 */
package com.brasanix;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.keepc.base.CustomLog;
import com.keepc.base.KcCoreService;
import com.keepc.base.KcHttpClient;
import com.keepc.base.KcJsonTool;
import com.keepc.base.KcMd5;
import com.keepc.base.KcUserConfig;
import com.keepc.json.me.JSONArray;
import com.keepc.json.me.JSONException;
import com.keepc.json.me.JSONObject;

import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

public class ServiceTools {
	/**
	 * Serializes each key/value pair as "key":"value" inside braces; values are cast to String, so
	 * every entry must be a String. For example, {"uid"->"12"} gives {"uid":"12"}. Pair order
	 * follows Hashtable enumeration rather than insertion order, so callers must serialize once
	 * and reuse that exact string wherever it is both sent and signed.
	 */
	public static String getBizInfo(Hashtable ht){
		StringBuffer cmd=null;
		Enumeration enu = ht.keys();
		while(enu.hasMoreElements()){
			String k=(String)enu.nextElement();
			// The first pair opens the brace; every later pair is preceded by a comma.
			if(cmd==null){
				cmd=new StringBuffer();
				cmd.append("{\"").append(k).append("\":").append("\"").append((String)ht.get(k)).append("\"");
			}else{
				cmd.append(",\"").append(k).append("\":").append("\"").append((String)ht.get(k)).append("\"");
			}
		}
		
		cmd.append("}");
		return cmd.toString();
	}
	public static String generateSID(Context context) {
		// Math.random() is below 1, so the value spans 1000 to 10000 after rounding (0.5 gives
		// 5500); it is normally four digits.
		long randomSuffix = Math.round(Math.random() * 9000 + 1000);
		// The pid concatenates the stored auto-register mark, the current time in milliseconds and
		// the random suffix.
		String sId = new StringBuilder(String.valueOf(KcUserConfig.getDataString(context,
				"DfineAUTOREGMARK"))).append(
				System.currentTimeMillis()).append(randomSuffix).toString();
		return sId;
	}
	// 加载APP自身的配置
	public static void loadCofigInfo(final String fid,final String bid,final String action,final Context mContext){
		String kcid = KcUserConfig.getDataString(mContext,
				"PREFS_ID_OF_KC");
		// The password is never sent as stored; only its MD5 goes into the request.
		String md5pwd=KcMd5.md5(KcUserConfig.getDataString(mContext, "PREFS_PASSWORD_OF_KC"));
		
		// sign is MD5(brandid + uid + DfineKey), all read from values saved by
		// SplashActivity.initBaseDfineData.
		String sign=KcMd5.md5(new StringBuilder(String.valueOf(KcUserConfig.getDataString(mContext,
				"DfineBrandid")))
				.append(kcid)
				.append(KcUserConfig.getDataString(mContext, "DfineKey"))
				.toString());
		Hashtable bizparams=new Hashtable();
		bizparams.put("uid", kcid);
		bizparams.put("pwd", md5pwd);
		bizparams.put("sign", sign);
		bizparams.put("unionpay", "partnerco");

		// fid and bid pass through unchanged; action chooses how the reply is handled in
		// sendRequestToService.
		sendRequest(fid, bid, bizparams,action, mContext);
	}
	/**
	 * 加载用户VIP状态
	 * 
	 * @param context
	 */
	public static void loadVipState(final Context context) {
		final String kcid = KcUserConfig.getDataString(context,
				"PREFS_ID_OF_KC");
		// Without a stored account id, nothing is requested.
		if (!TextUtils.isEmpty(kcid)) {
			final String brandID = KcUserConfig.getDataString(context,
					"DfineBrandid");
			// Network I/O runs on a new thread, and the result is only persisted, never returned.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						String realUrl = new StringBuilder(
								String.valueOf(DfineAction.uri_prefix)).append("/is_vip")
								.toString();
						// Example: prefix P, brand B, uid 7 gives P/is_vip?brandid=B&uid=7.
						realUrl = new StringBuilder(realUrl).append("?brandid=")
								.append(brandID).append("&uid=").append(kcid)
								.toString();
						String gProxyHost = android.net.Proxy.getDefaultHost();
						int gProxyPort = android.net.Proxy.getDefaultPort();

						KcHttpClient httpTools = new KcHttpClient(realUrl);
						httpTools.setProxyHost(gProxyHost);
						httpTools.setProxyPort(gProxyPort);
						// On Wi-Fi the default proxy is cleared (null host, port -1); otherwise
						// the system default proxy is used.
						if (KcCoreService.isWifi(context)) {
							httpTools.setProxyHost(null);
							httpTools.setProxyPort(-1);
						}
						String json = httpTools.excute();
						Log.i("dev", "dev_vip_result(" + realUrl + "):"
								+ json);
						if (!TextUtils.isEmpty(json)) {
							JSONObject root = new JSONObject(json);
							if (root != null) {
								// A missing result field throws and is swallowed by the catch
								// below, leaving VipValidtime unchanged.
								int result = root.getInt("result");
								//{"result":0,"valid_time":""}
								if (result == 0) {
									Object vipObj = root.get("valid_time");
									if (vipObj != null) {
										String validTime = vipObj.toString();
										// Only a non-empty integer string is kept, e.g. "30";
										// values like "" or "abc" clear the stored time to "".
										if (!"".equals(validTime)
												&& KcUserConfig
														.isInteger(validTime)) {
											KcUserConfig.setData(context,
													"VipValidtime",
													validTime);
										} else {
											KcUserConfig.setData(context,
													"VipValidtime",
													"");
										}
									} else {
										KcUserConfig.setData(context,
												"VipValidtime", "");
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
	/**
	 * The caller's bizparams table is modified in place with v, pv, brandid and an empty flag.
	 */
	public static void sendRequest(final String fid,final String bid,final Hashtable bizparams,String action,final Context mContext){
		bizparams.put("v", KcUserConfig.getDataString(mContext,
				"DfineV"));
		bizparams.put("pv", KcUserConfig.getDataString(mContext,
				"DfinePv"));
		bizparams.put("brandid", KcUserConfig.getDataString(mContext,
				"DfineBrandid"));
		bizparams.put("flag", "");		
		// Serialized once so that the same string is URL-encoded into biz and fed into the
		// signature.
		String bizStr=getBizInfo(bizparams);
		Hashtable params=new Hashtable();
		String  pid=generateSID(mContext);
		String key=KcUserConfig.getDataString(mContext,
				"DfineNewKey");
		params.put("ver", "1.0");
		params.put("bid", bid);
		params.put("fid", fid);
		params.put("pid", pid);
		// URLEncoder.encode(String) uses the platform default charset; the signature below covers
		// the unencoded bizStr.
		params.put("biz", URLEncoder.encode(bizStr));
		// The signature is MD5 of ver + bid + fid + pid + bizStr + DfineNewKey in that order;
		// changing the order or the "1.0" value changes the result.
		params.put("sign", KcMd5.md5("1.0"+bid+fid+pid+bizStr+key));		
		sendRequestToService(params,action,mContext);
	}
	private static void sendRequestToService(final Hashtable params,final String action,final Context context) {

		new Thread(new Runnable() {
			public void run() {				
				JSONObject root=null;
				// Starts as the stored default result (result -99), so a failed request still
				// broadcasts a well-formed error reply.
				String json =KcUserConfig.getDataString(context, "DfineDefaultResult");
				try {
					String	RealUrl ="http://api.service.example:2011/mobile/common_interface";
					String paramStr = KcCoreService
							.enmurParse(params);						
					Log.i("DGK", "SendRequestUrl=" + RealUrl);
					byte[] jsonData = paramStr
							.getBytes("utf-8");

					String gProxyHost = android.net.Proxy
							.getDefaultHost();
					int gProxyPort = android.net.Proxy
							.getDefaultPort();

					KcHttpClient httpTools = new KcHttpClient(
							RealUrl);
					httpTools.setProxyHost(gProxyHost);
					httpTools.setProxyPort(gProxyPort);
					if (KcCoreService.isWifi(context)) {
						httpTools.setProxyHost(null);
						httpTools.setProxyPort(-1);
					}
					String returnStr = httpTools
							.excutePost(jsonData);
					Log.i("DGK", "ServiceConfigReturn="
							+ returnStr);					
					// If the post or parse throws, root stays null and json keeps the default;
					// both handlers treat a null root as "do nothing".
					root = new JSONObject(returnStr);
					json =root.toString();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Two actions are consumed here by storing config; every other action gets a
				// broadcast carrying the reply JSON in "msg".
				if (action.equals("com.eliao.action.term_conf_goods_cfg")) {
					handleGoodsConfigInfo(root);
				} else if (action.equals("com.eliao.action.appserver_default_config")) {
					handleDefaultConfigInfo(root);
				}else {
					Intent intent =new Intent();
					intent.setAction(action);
					intent.putExtra("msg", json);
					context.sendBroadcast(intent);
				}
			}
			/**
			 * 获取基本配置信息
			 * 
			 * @param root
			 */
			private void handleDefaultConfigInfo(JSONObject root) {				
				if (root != null) {
					try {
						// A non-zero or missing result abandons the whole reply.
						if (root.getInt("result") != 0) {
							return;
						}					
					} catch (com.keepc.json.me.JSONException e) {
						return;
					}
					try {
						KcUserConfig.setData(context, "APPSERVER_DEFAULT_CONFIG", root.getString("flag"));
					} catch (Exception e2) {
						e2.printStackTrace();
					}
					try {
						// Steps share one try block, so the first missing field stops the rest;
						// paytypes is saved before upgradeinfo is read and survives its absence.
						JSONObject bootiniConfig = root.getJSONObject("defaultconfig");
						JSONObject serviceConfig = bootiniConfig.getJSONObject("bootini");
						Log.i("dev", "dev_defaultConfig_" + bootiniConfig.toString());
						//获取充值类型
						JSONArray tempJsonArray = serviceConfig.getJSONArray("paytypes");
						KcUserConfig.setData(context, "RechargePayTypesInfo", tempJsonArray.toString());
						//获取更新信息
						JSONObject updateObj = bootiniConfig.getJSONObject("upgradeinfo");
						if (updateObj != null) {
							Object gObjtemp = updateObj.get("update_addr");
							if (gObjtemp != null) {
								// Upgrade address, info and mandatory flag live only in
								// KcUserConfig static fields, while new_version is persisted.
								KcUserConfig.UpgradeUrl = gObjtemp.toString();
							}
							gObjtemp = updateObj.get("update_info");
							if (gObjtemp != null) {
								KcUserConfig.UpgradeInfo = gObjtemp.toString();
							}
							gObjtemp = updateObj.get("mandatory");
							if (gObjtemp != null) {
								KcUserConfig.UpgradeMandatory = gObjtemp.toString();
							}
							gObjtemp = updateObj.get("new_version");
							if (gObjtemp != null) {
								gObjtemp.toString();
								KcUserConfig.setData(context, "com.bribevio.upgradeNewVersion", gObjtemp.toString());
							}
							CustomLog.d("dev", "dev_update1");
							// Broadcast only after the fields above are set, so receivers can read
							// them.
							Intent broadcast = new Intent("com.bribevio.upgrade");
							context.sendBroadcast(broadcast, null);
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}				
			}

			/**
			 * 获取最新套餐
			 * 
			 * @param root
			 */
			private void handleGoodsConfigInfo(JSONObject root) {

				try {
					// The goods list is stored as its JSON text only when result is 0; anything
					// else leaves the previous list.
					if (root != null && root.getInt("result") == 0) {
						JSONArray data_list = root.getJSONArray("goods_list");
						KcUserConfig.setData(context,
								"RechargeNewGoodsInfo",
								data_list.toString());
					}
				} catch (com.keepc.json.me.JSONException e) {
					e.printStackTrace();
				}
			}

			/**
			 * 获取服务器配置信息
			 * 
			 * @param root
			 */
			private void handleServiceConfigInfo(JSONObject root) {
				// Stores the MD5 of the whole reply under APPSERVER_SERVICE_CONFIG, then on result
				// 0 overwrites that key with the reply's flag.
				if (root != null) {
					try {
						KcUserConfig.setData(context,
								"APPSERVER_SERVICE_CONFIG",
								KcMd5.md5(root.toString()));
					} catch (Exception e2) {
						e2.printStackTrace();
					}
					try {
						if (root.getInt("result") == 0) {
							JSONObject serviceConfig = root
									.getJSONObject("serviceconfig");
							KcUserConfig.setData(context,
									"RechargeTypeInfo",
									root.toString());
							// 获得串改标记
							try {
								KcUserConfig.setData(context,
										"APPSERVER_SERVICE_CONFIG",
										root.getString("flag"));
							} catch (Exception e) {
								e.printStackTrace();
							}

							// 获取注册赞助商配置信息
							try {
								// Each section has its own try block, so a missing reg_award_tip
								// still lets the ad settings be saved.
								JSONObject reg_award_tip = serviceConfig
										.getJSONObject("reg_award_tip");
								KcUserConfig
										.setData(
												context,
												"RegAwardSwitch",
												reg_award_tip
														.getBoolean("reg_award_switch"));
								if (reg_award_tip
										.getBoolean("reg_award_switch")) {
									KcUserConfig.setData(
											context,
											"RegAwardTip",
											reg_award_tip.getString("info"));
									KcUserConfig.setData(context,
											"RegSurplus", reg_award_tip.getString("surplus"));
									// The broadcast action is the string stored under
									// "regsendmoney", sent only when the award switch is true.
									Intent intent = new Intent(
											KcUserConfig
													.getDataString(
															context,
															"regsendmoney"));
									context.sendBroadcast(intent);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// 获取广告配置信息
							try {
								JSONObject ad_info = serviceConfig
										.getJSONObject("ad_info");
								// Each ad field is copied through KcJsonTool.GetStringFromJSON
								// into a NEWS_ key.
								KcUserConfig.setData(context,
										"NEWS_ad_callback_url",
										KcJsonTool.GetStringFromJSON(ad_info,
												"ad_callback_url"));
								KcUserConfig.setData(context,
										"NEWS_display",
										KcJsonTool.GetStringFromJSON(ad_info,
												"display"));
								KcUserConfig.setData(context,
										"NEWS_bsubject",
										KcJsonTool.GetStringFromJSON(ad_info,
												"bsubject"));
								KcUserConfig.setData(context,
										"NEWS_ssubject",
										KcJsonTool.GetStringFromJSON(ad_info,
												"ssubject"));
								KcUserConfig.setData(context,
										"NEWS_type",
										KcJsonTool.GetStringFromJSON(ad_info,
												"type"));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
		}).start();
	}

}
