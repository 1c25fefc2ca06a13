/*
 * Holds the settings and running counters for one HTTP download: proxy, timeouts, buffer size, the
 * temporary file suffix, the interval between progress callbacks, the URL and the byte totals. The
 * timeout and buffer defaults come from FotaConstants, and the rest start at the values set on the
 * fields. Every field is read and written only through plain getters and setters, and no setter
 * checks its argument.
 */
package com.yunos.fotasdk.model;

import com.yunos.fotasdk.util.FotaConstants;

import org.apache.http.HttpHost;

public class DownloadParams {

	/**
	 * Stays null unless setProxyHost is called with a host.
	 */
	private HttpHost proxyHost = null; // 代理host
	private long totalFileSize; // 文件单文件总长度
	/**
	 * Starts at 0 and changes only through setTotalCompleteSize, and nothing here keeps it at or
	 * below totalFileSize.
	 */
	private long totalCompleteSize; // 已完成文件下载长度(包括分段文件)
	private int connectTimeout = FotaConstants.CONNECT_TIMEOUT; //连接超时时间(毫秒)
	private int readTimeout = FotaConstants.READ_TIMEOUT; // 读取流超时时间(毫秒)
	private int bufferSize = FotaConstants.BUFFER_SIZE; // 流缓存大小(字节)
	private String fotaKeyName; // 目的Action
	/**
	 * Defaults to ".fota" until setTempSuffixName replaces it.
	 */
	private String tempSuffixName = ".fota"; // 文件后缀名
	/**
	 * Defaults to 1000 ms, and setProgressTime accepts any int, including zero or negative values.
	 */
	private int progressTime = 1000; // 下载回调进度时间(毫秒)
	private String downloadUrl; // 下载地址

	public HttpHost getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(HttpHost proxyHost) {
		this.proxyHost = proxyHost;
	}

	public long getTotalFileSize() {
		return totalFileSize;
	}

	public void setTotalFileSize(long totalFileSize) {
		this.totalFileSize = totalFileSize;
	}

	public long getTotalCompleteSize() {
		return totalCompleteSize;
	}

	/**
	 * Replaces the stored total with the given value rather than adding it to the running count.
	 */
	public void setTotalCompleteSize(long completeSize) {
		this.totalCompleteSize = completeSize;
	}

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

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public String getFotaKeyName() {
		return fotaKeyName;
	}

	public void setFotaKeyName(String fotaKeyName) {
		this.fotaKeyName = fotaKeyName;
	}

	public String getTempSuffixName() {
		return tempSuffixName;
	}

	public void setTempSuffixName(String tempSuffixName) {
		this.tempSuffixName = tempSuffixName;
	}

	public int getProgressTime() {
		return progressTime;
	}

	/**
	 * 设置进度回调时间
	 * @param progressTime
	 */
	public void setProgressTime(int progressTime) {
		this.progressTime = progressTime;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
}
