/*
 * Downloads a component update on a background thread by passing the first system-app entry of the
 * parsed root info to a SingleAppDownload, then turns its result into at most one listener
 * callback. download fills in the key name on the params (making empty params when given null) and
 * starts a worker. The worker stores the SingleAppDownload in the downloader field, which
 * cancelDownload reads from the caller's thread, so a cancel that runs before the worker has made
 * that object returns false and reaches nothing.
 */
package com.yunos.fotasdk.download;

import com.yunos.fotasdk.api.IDownloader;
import com.yunos.fotasdk.client.IFotaListener;
import com.yunos.fotasdk.model.DownloadParams;
import com.yunos.fotasdk.model.DownloadResult;
import com.yunos.fotasdk.model.FotaRootXmlInfo;
import com.yunos.fotasdk.model.SystemAppXmlInfo;
import com.yunos.fotasdk.util.FotaConstants;
import com.yunos.fotasdk.util.UpdateLog;

import java.util.List;

/**
 * 组件包下载类定义
 * 
 *
 */
public class AppDownloader implements IDownloader {

	/**
	 * Every callback goes through this listener, and the worker calls it from its own thread
	 * rather than the caller's.
	 */
	private IFotaListener listener = null;
	private FotaRootXmlInfo userupdateXmlInfo;
	// 单个应用下载对象
	private SingleAppDownload downloader = null;

	/**
	 * 构造函数
	 * 
	 * @param userupdateXmlInfo
	 *            从远程获取的服务器信息.
	 * @param listener
	 *            sdk当前的updater listener 监听.
	 */
	public AppDownloader(FotaRootXmlInfo userupdateXmlInfo, IFotaListener listener) {
		this.userupdateXmlInfo = userupdateXmlInfo;
		this.listener = listener;
	}

	@Override
	public boolean cancelDownload() {

		UpdateLog.d("=======AppDownloader cancelDownload=======");

		// The field stays null until the worker thread assigns it, which also covers the case
		// where the update list was empty.
		if (downloader != null) {
			return downloader.cancelDownload();
		}

		return false;
	}

	@Override
	public void download(DownloadParams downloadParams) {

		UpdateLog.d("=======AppDownloader download======");
		
		// Null params are replaced by defaults, and any key name the caller set is overwritten by
		// the one from the root info.
		if(downloadParams == null){
			downloadParams = new DownloadParams();
		}
		downloadParams.setFotaKeyName(userupdateXmlInfo.getFotaKeyName());

		// Returns at once; the outcome arrives only through the listener callbacks.
		new Thread(new ComponentDownloadWorker(downloadParams)).start();

	}

	private class ComponentDownloadWorker implements Runnable {

		private DownloadParams downloadParams;
		
		public ComponentDownloadWorker(DownloadParams downloadParams){
			this.downloadParams = downloadParams;
		}
		
		@Override
		public void run() {

			List<SystemAppXmlInfo> updateList = userupdateXmlInfo.getSystemAppXmlInfos();
			// A null or empty list is reported as an XML error and no downloader is created, so a
			// later cancelDownload returns false.
			if (updateList == null || updateList.size() == 0) {
				listener.onDownloadError(userupdateXmlInfo.getFotaKeyName(),
						FotaConstants.STATUS_ERROR,
						FotaConstants.XML_ERROR,
						"ComponentUpdateInfo is null");
				return;
			}

			// 只按照第一个升级包升级
			SystemAppXmlInfo componentUpdateInfo = updateList.get(0);
			// Entries after the first are ignored; assigning the field here is what lets
			// cancelDownload reach the running download.
			downloader = new SingleAppDownload(componentUpdateInfo, listener);
			DownloadResult downloadResult = downloader.download(downloadParams);
			// 4 下载完成，2 下载异常
			if(FotaConstants.STATUS_FINISH == downloadResult.getStatus()){
				// isBegin is passed on unchanged; any status other than finish or error, such as a
				// cancel, ends the worker with no callback.
				listener.onDownloadComplete(userupdateXmlInfo.getFotaKeyName(), downloadResult.isBegin());
			} else if(FotaConstants.STATUS_ERROR == downloadResult.getStatus()){
				listener.onDownloadError(userupdateXmlInfo.getFotaKeyName(), 
					downloadResult.getStatus(), downloadResult.getErrCode(), downloadResult.getErrMsg());
			}

		}

	}

}
