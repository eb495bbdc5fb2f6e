/*
 * Stand-in for afinal's HttpHandler (net.tsz.afinal.http): the handle of one running transfer,
 * which the owner can stop.
 */
package net.tsz.afinal.http;

public class HttpHandler<T> {

	private volatile boolean mStop = false;

	public boolean isStop() {
		return mStop;
	}

	public void stop() {
		mStop = true;
	}
}
