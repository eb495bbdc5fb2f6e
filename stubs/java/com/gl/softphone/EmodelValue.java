/*
 * Stand-in for the VoIP engine SDK (com.gl.softphone, Java side of libVoGo): the E-model call quality
 * figures handed to getEmodelValue.
 */
package com.gl.softphone;

public class EmodelValue {

	public EmodelInfo emodel_mos = new EmodelInfo();
	public EmodelInfo emodel_tr = new EmodelInfo();
	public EmodelInfo emodel_ppl = new EmodelInfo();
	public EmodelInfo emodel_burstr = new EmodelInfo();
	public EmodelInfo emodel_ie = new EmodelInfo();
}
