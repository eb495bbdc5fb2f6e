/*
 * Stand-in for the VoIP engine SDK (com.gl.softphone, Java side of libVoGo): the call event callback the
 * engine raises from its own threads (type 1 register, 3 call, 5 hang-up; code is the SIP code).
 */
package com.gl.softphone;

public interface CallStateListener {

	public void callState(int type, int state, String someThing, int code);
}
