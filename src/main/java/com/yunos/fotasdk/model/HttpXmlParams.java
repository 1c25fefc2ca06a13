/*
 * Holds the two timeouts, in milliseconds, for an update-check connection. A new instance starts
 * from the FotaConstants defaults, and the setters accept any value without a range check.
 */
package com.yunos.fotasdk.model;

import com.yunos.fotasdk.util.FotaConstants;

/**
 * 检查更新请求的参数，默认超时见FotaConstants
 */
public class HttpXmlParams {

	private int connectTimeout = FotaConstants.CONNECT_TIMEOUT; // 连接超时时间(毫秒)
	private int readTimeout = FotaConstants.READ_TIMEOUT; // 读取流超时时间(毫秒)

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}
}
