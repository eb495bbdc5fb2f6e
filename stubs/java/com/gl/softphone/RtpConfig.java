/*
 * Stand-in for the VoIP engine SDK (com.gl.softphone, Java side of libVoGo): the RTP settings, filled by
 * getConfig, applied by setConfig.
 */
package com.gl.softphone;

public class RtpConfig {

	public boolean uiFixLowPayload;
	/** 收不到 RTP 包多少秒后挂断，SoftManager 设为 32 */
	public int uiRTPTimeout;
}
