/*
 * A plain record of one call, filled and read directly through public fields.
 */
package com.keepc.base;

/**
 * 一条通话记录
 */
public class KcCallLogItem {
	public String callName;
	public String callNumber;
	/** 归属地 **/
	public String local;
	/** 通话时长，如 "02:05" **/
	public String calltimelength;
	/** "1" 来电，"2" 去电，其它为未接 **/
	public String ctype;
	/**
	 * Time of the call; the details screen formats it with KcUtil.kc_times_conversion.
	 */
	public long calltimestamp;
	/** 本程序拨出的电话为0 **/
	public int directCall;
}
