/*
 * Stand-in for the VoIP engine SDK (com.gl.softphone, Java side of libVoGo): the video settings (the app
 * passes none).
 */
package com.gl.softphone;

public class VigoConfig {
}
