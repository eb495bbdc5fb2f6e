/*
 * Stand-in for the VoIP engine SDK (com.gl.softphone, Java side of libVoGo): the engine settings that
 * getConfig fills and setConfig applies (the native side reads and writes these fields by name).
 */
package com.gl.softphone;

public class TgoConfig {

	public int ucPhoneProtocol;
	public int ucEmodelEnable;
	/** 实时模式，SoftManager 设为 0 */
	public int ucRealTimeType;
	public int ucVideoEnable;
}
