/*
 * Holds process-wide static state shared between screens, such as messages, contact search results
 * and the call type, together with two preference file names.
 */
package com.keepc.base;

import java.util.ArrayList;
import java.util.List;

/**
 * 全局共享的数据
 */
public class Resource {
	/** 注册成功后要提示的信息 **/
	public static String loginmsg = "";
	/** 充值卡提交结果的描述 **/
	public static String return_UID_true_string = "";
	public static String return_UID_false_string = "";
	/** 优惠信息、充值信息的配置文件名 **/
	public static final String PREFS_NAME_FAVOURABLE_INFO = "PREFS_FAVOURABLE_INFO";
	public static final String PREFS_NAME_PAY_INFO = "PREFS_PAY_INFO";
	/** 联系人搜索结果 **/
	public static List<KcContactItem> SEARCH_LIST = new ArrayList<KcContactItem>();
	/** 拨打方式 **/
	public static int phonecalltype = 0;
	/**
	 * 记录一次用户操作（编号和时间或耗时），只写日志
	 */
	public static void appendJsonAction(int id, long value) {
		// Only writes a debug log line; appendJsonAction(3, 1200) logs "action 3:1200" and nothing
		// is stored.
		CustomLog.d("Resource", "action " + id + ":" + value);
	}
}
