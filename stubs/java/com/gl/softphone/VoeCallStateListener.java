/*
 * Stand-in for the VoIP engine SDK (com.gl.softphone, Java side of libVoGo): the callback of its voe
 * (plain media) channel.
 */
package com.gl.softphone;

public interface VoeCallStateListener {

	public void voeCallState(int type, int state, String someThing);
}
