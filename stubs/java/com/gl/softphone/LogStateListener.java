/*
 * Stand-in for the VoIP engine SDK (com.gl.softphone, Java side of libVoGo): the engine's log line callback.
 */
package com.gl.softphone;

public interface LogStateListener {

	public void logBack(String summary, String detail, int level);
}
