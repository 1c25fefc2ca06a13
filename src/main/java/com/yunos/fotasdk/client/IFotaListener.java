package com.yunos.fotasdk.client;

import android.content.Context;

/****
 * 升级listener回调接口，包含上下文监听信息，和FotaService通讯，FotaSdk 提供接口实体进来,总接口为单线程，FotaSdk 内部会自动开辟线程
 *
 */
public interface IFotaListener
{

	/****
	 * 获取当前的上下文
	 * 
	 * @return Context 当前组件的application上下文
	 */
	public Context getContext();
	
	/**
	 * 获取升级sdk依赖Fota组件的environment
	 */
	public IFotaEnvironment getEnvironment();
	
	/**
	 * 获取下载流量控制器
	 * @return 下载流量控制器
	 */
	public IDownloadSpeedLimiter getDownloadSpeedLimiter();

	/****
	 * FotaSdk调用该接口汇报当前的升级进度
	 * 
	 * @param fotaKeyName
	 *            当前进度对应版本
	 * @param isResumed
	 *            是否为断点续传
	 * @param progress
	 *            当前的下载进度
	 * @param completeSize
	 *            当前已经下载的字节数
	 * @param totalSize
	 *            需要下载的总字节数
	 */
	public void onDownloadProgress(String fotaKeyName, boolean isResumed,
			int progress, long completeSize, long totalSize);

	/****
	 * FotaSdk调用该接口汇报升级的错误信息
	 * 
	 * @param fotaKeyName
	 *            当前进度对应版本
	 * @param status
	 *            当前的下载状态，0 就绪， 1 下载中，2下载异常，3主动取消下载 ，4下载完
	 * @param errCode
	 *            下载错误码
	 * @param errMsg
	 *            下载错误信息
	 */
	public void onDownloadError(String fotaKeyName, int status, int errCode, String errMsg);

	/***
	 * 回调接口下载已经完成
	 * 
	 * @param fotaKeyName
	 *            升级标识组件
	 * @param isBegin
	 *            是否为以前下载遗留的安装包
	 */
	public void onDownloadComplete(String fotaKeyName, boolean isBegin);
	
}
