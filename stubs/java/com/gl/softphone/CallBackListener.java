/*
 * Stand-in for the VoIP engine SDK (com.gl.softphone, Java side of libVoGo): the listener for the
 * results of a call-back call (the server rings both parties).
 */
package com.gl.softphone;

public interface CallBackListener {

	public void callBack(int type, int state, String msg);
}
