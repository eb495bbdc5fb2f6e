/*
 * Sends one HTTP GET or form POST to a fixed address and returns the body as UTF-8 text. Each call
 * opens a new connection through open(), which percent-encodes the non-ASCII bytes of the address
 * and uses a proxy only when both a host and a positive port were set beforehand. read() then
 * accepts only status 200 and always disconnects. The setters must be called before excute or
 * excutePost to have any effect.
 */
package com.keepc.base;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * 简单的HTTP请求：GET或POST表单，返回应答内容
 */
public class KcHttpClient {
	/**
	 * Applied to both connecting and reading, so one request can wait about 15 s to connect plus
	 * up to 15 s for each stalled read.
	 */
	private static final int TIMEOUT = 15 * 1000;
	private String mUrl;
	private String mProxyHost;
	private int mProxyPort = -1;

	public KcHttpClient(String url) {
		mUrl = url;
	}

	/** 代理主机，null为直连 **/
	public void setProxyHost(String host) {
		mProxyHost = host;
	}

	/** 代理端口，-1为直连 **/
	public void setProxyPort(int port) {
		mProxyPort = port;
	}

	private HttpURLConnection open() throws IOException {
		URL url = new URL(ascii(mUrl));
		HttpURLConnection conn;
		// A proxy is used only when the host is non-empty and the port is positive; the default
		// -1, or 0, gives a direct connection even if a host was set.
		if (mProxyHost != null && mProxyHost.length() > 0 && mProxyPort > 0) {
			conn = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP,
					new InetSocketAddress(mProxyHost, mProxyPort)));
		} else {
			conn = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
		}
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	/** 与手机上的HTTP栈一样，地址中的非ASCII字符(如city=深圳市)按UTF-8百分号编码后再发送 **/
	private static String ascii(String url) {
		StringBuilder sb = new StringBuilder();
		for (byte b : url.getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
			// Only bytes of multi-byte UTF-8 sequences are negative as Java bytes, so "深" becomes
			// three %XX groups, while ASCII characters, including spaces and % signs, pass through
			// unchanged.
			sb.append(b < 0 ? String.format("%%%02X", b & 0xff) : String.valueOf((char) b));
		}
		return sb.toString();
	}

	private static String read(HttpURLConnection conn) throws IOException {
		try {
			// Any status other than 200, such as a redirect or 204, becomes an IOException that
			// carries the code.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * GET请求
	 */
	public String excute() throws IOException {
		return read(open());
	}

	/**
	 * POST表单请求
	 */
	public String excutePost(byte[] form) throws IOException {
		HttpURLConnection conn = open();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// The form has to be written before read() asks for the response code, because that call
		// completes the request.
		OutputStream out = conn.getOutputStream();
		out.write(form);
		out.close();
		return read(conn);
	}
}
