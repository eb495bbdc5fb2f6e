/*
 * Stand-in for libTGo.so, the engine's second library that com.gl.softphone.SoftManager loads after
 * libVoGo.so. Every method the app reaches is in vogo.c, so this library is empty.
 */
