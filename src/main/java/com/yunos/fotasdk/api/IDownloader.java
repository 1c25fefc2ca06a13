package com.yunos.fotasdk.api;

import com.yunos.fotasdk.model.DownloadParams;

/**
 * 
 * 下载器接口定义
 * 
 *
 */
public interface IDownloader {

	/**
	 * 取消下载
	 * @return true 取消下载成功
	 */
	public boolean cancelDownload();
	
	/**
	 * 开始执行下载操作
	 * @param downloadParams 下载请求参数
	 */
	public void download(DownloadParams downloadParams);
}
