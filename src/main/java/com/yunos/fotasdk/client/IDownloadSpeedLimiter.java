package com.yunos.fotasdk.client;

/** 
 * 实例化下载限速接口
 *
 */
public interface IDownloadSpeedLimiter {
		
	/**
	 * 下载流量控制
	 * @param bytesDownloadOneTime  下载一次的字节数
	 * @param timeOfDownloadOneTime 下载 bytesDownloadOneTime 字节所用的时间
	 */
	public void limitDownloadSpeed(long bytesDownloadOneTime, long timeOfDownloadOneTime);
}
