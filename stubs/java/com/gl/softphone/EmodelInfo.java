/*
 * Stand-in for the VoIP engine SDK (com.gl.softphone, Java side of libVoGo): one call quality figure of
 * the E-model, filled by the engine.
 */
package com.gl.softphone;

public class EmodelInfo {
}
