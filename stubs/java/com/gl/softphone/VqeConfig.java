/*
 * Stand-in for the VoIP engine SDK (com.gl.softphone, Java side of libVoGo): the voice quality settings
 * (gain control, echo cancelling, noise suppression), filled by getConfig, applied by setConfig.
 */
package com.gl.softphone;

public class VqeConfig {

	public int Agc_enable;
	public int Agc_Rx_enable;
	public int Ec_enable;
	public int Ns_enable;
	public int Ns_Rx_enable;
}
