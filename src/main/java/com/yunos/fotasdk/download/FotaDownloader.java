/*
 * Downloads one update package over HTTP into a temp file beside the final file, resuming from the
 * temp file's length with a Range header and renaming it to the final name once all bytes are
 * present. download takes the URL from the root info when none is given; init then resolves the
 * name and directory, treats an existing final file as finished, and creates the temp file. Only
 * after that does a DownloadWorker thread stream the data. The volatile status field is shared by
 * both threads: cancelDownload sets it and the read loop checks it once per buffer.
 */
package com.yunos.fotasdk.download;

import com.yunos.fotasdk.api.IDownloader;
import com.yunos.fotasdk.client.IDownloadSpeedLimiter;
import com.yunos.fotasdk.client.IFotaEnvironment;
import com.yunos.fotasdk.client.IFotaListener;
import com.yunos.fotasdk.model.DownloadParams;
import com.yunos.fotasdk.model.FotaRootXmlInfo;
import com.yunos.fotasdk.util.FotaConstants;
import com.yunos.fotasdk.util.FotaUtils;
import com.yunos.fotasdk.util.UpdateLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.http.HttpHost;

/**
 * SDK升级 单包下载类的定义
 * 
 * 该下载类为从标准FOTA接口解析的下载地址开始下载
 * 
 *
 */
public class FotaDownloader implements IDownloader {

	/**
	 * The environment and speed limiter come from this listener once, in the constructor, so the
	 * listener must not be null.
	 */
	private IFotaListener listener = null;
	private IFotaEnvironment environment = null;
	private IDownloadSpeedLimiter downloadSpeedLimiter = null;

	/**
	 * fileSize is written by the worker thread and equals the response length plus any bytes
	 * already in the temp file.
	 */
	private FotaRootXmlInfo fotaRootXmlInfo;
	// 本地下载目录
	private String localPath;
	// 本地文件名
	private String localName;
	// 远程文件大小
	private long fileSize;
	// 下载缓存文件
	private File fileTemp = null;
	// 下载完成本地文件
	private File downFile = null;

	/**
	 * 下载状态
	 * -1-未初始化,0-就绪,1-下载中，2-下载异常，3-主动取消下载,4-下载完
	 */
	private volatile int status = -1;

	/**
	 * 构造函数
	 * @param fotaRootXmlInfo 从远程获取的服务器信息.
	 * @param listener sdk的实列接口监听.
	 */
	public FotaDownloader(FotaRootXmlInfo fotaRootXmlInfo, IFotaListener listener) {
		this.fotaRootXmlInfo = fotaRootXmlInfo;
		this.listener = listener;
		this.environment = listener.getEnvironment();
		this.downloadSpeedLimiter = listener.getDownloadSpeedLimiter();
	}

	// ==============================private==========================

	/**
	 * 初始化所需值
	 * 
	 * @return true/false 初始化上下文空间和所需的变量
	 */
	private boolean init(DownloadParams downloadParams) {
		// 初始化下载参数
		try {
			// 获取filename
			localName = FotaUtils.getFileName(downloadParams.getDownloadUrl());
			// 获取下载目录
			localPath = environment.getFileDownloadDir(fotaRootXmlInfo.getFotaKeyName());
			// A null directory is reported as a storage error; returning false keeps download from
			// starting a worker.
			if (localPath == null) {
				status = FotaConstants.STATUS_ERROR;
				listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(), status, FotaConstants.STORAGE_ERROR, "storage dir not ready!");
				return false;
			}
			// 创建目标文件，用于已下载的判断以及重命名
			downFile = new File(localPath, localName);
			UpdateLog.d("FotaDownloader download file getAbsolutePath:" + downFile.getAbsolutePath());
			// Any existing final file counts as finished without a size or package check, and it
			// is reported with isBegin true.
			if (downFile.exists()) {
				status = FotaConstants.STATUS_FINISH;
				UpdateLog.d(downFile.getAbsolutePath() + "  have downloaded(FotaDownloader),and size is:"+ downFile.length());
				listener.onDownloadComplete(fotaRootXmlInfo.getFotaKeyName(), true);
				return false;
			} else {
				// 创建临时文件
				fileTemp = new File(localPath, localName
						+ downloadParams.getTempSuffixName());
				// An existing temp file is kept as it is; its length becomes the resume offset in
				// the worker.
				if (!fileTemp.exists()) {
					UpdateLog.d("FotaDownloader createNewFile file:"
							+ fileTemp.getName());
					fileTemp.createNewFile();
				}
				// Only path that returns true, and download also requires this status before
				// starting the worker.
				status = FotaConstants.STATUS_INIT;
			}
		} catch (IOException e) {
			// Covers createNewFile failing, for example when the directory cannot be written.
			UpdateLog.e("FotaDownloader IO error:", e);
			status = FotaConstants.STATUS_ERROR;
			listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(), status,
					FotaConstants.IO_ERROR,
					"IOException:" + e.getMessage());
			return false;
		}
		return true;
	}

	@Override
	public void download(DownloadParams downloadParams) {

		// An empty URL is treated like a missing one and replaced with the root info's URL.
		if(downloadParams == null){
			downloadParams = new DownloadParams();
		}
		if(downloadParams.getDownloadUrl() == null || "".equals(downloadParams.getDownloadUrl())){
			downloadParams.setDownloadUrl(fotaRootXmlInfo.getDownloadUrl());
		}
		// Status moves to downloading before the thread starts, so a cancel issued right after is
		// seen at the first buffer.
		if (init(downloadParams) && (status == FotaConstants.STATUS_INIT)) {
			status = FotaConstants.STATUS_DOWNLOADING;
			new Thread(new DownloadWorker(downloadParams)).start();
		}
	}

	@Override
	public boolean cancelDownload() {

		UpdateLog.d("FotaDownloader=========cancelDownload======");
		
		// Only sets the flag; the worker stops after its next read and keeps the temp file, so a
		// later download resumes. Returns true even when nothing is running.
		status = FotaConstants.STATUS_CANCEL;
		return true;
	}

	/**
	 * 下载worker定义
	 */
	private class DownloadWorker implements Runnable {

		/**
		 * Starts at the temp file's length and grows with each write; the IOException handler also
		 * uses it to size the remaining space check.
		 */
		private long completeSize;
		private DownloadParams downloadParams;
		
		public DownloadWorker(DownloadParams downloadParams){
			this.downloadParams = downloadParams;
		}
		
		@Override
		public void run() {

			HttpURLConnection connection = null;
			InputStream input = null;
			FileOutputStream fos = null;
			try {
				boolean append = false;
				// The file already exists here because init created it, so a length of 0 means a
				// fresh start.
				completeSize = fileTemp.length();
				// 已有临时数据则断点续传
				if (completeSize > 0) {
					append = true;
				}
				// 存放一次下载的字节数,计算下载速度
				long bytesDownloadOneTime = 0;

				UpdateLog.d("FotaDownloader remote url:" + downloadParams.getDownloadUrl());
				URL url = new URL(downloadParams.getDownloadUrl());
				HttpHost httpHost = downloadParams.getProxyHost();
				// With a proxy host in the params, the connection goes through an HTTP proxy at
				// that host's name and port.
				if (httpHost == null) {
					connection = (HttpURLConnection) url.openConnection();
				} else {
					connection = (HttpURLConnection) url.openConnection(new Proxy(
							Proxy.Type.HTTP, new InetSocketAddress(httpHost
									.getHostName(), httpHost.getPort())));
				}
				connection.setConnectTimeout(downloadParams.getConnectTimeout());
				connection.setReadTimeout(downloadParams.getReadTimeout());
				connection.setRequestMethod("GET");
				connection.setUseCaches(false);
				// The Range header is sent even from offset 0 ("bytes=0-"), so the server may
				// answer either 200 or 206.
				connection.setRequestProperty("Range", "bytes=" + completeSize
						+ "-");
				connection.connect();
				int responseCode = connection.getResponseCode();

				UpdateLog.d("FotaDownloader responseCode:" + responseCode);

				if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
					// The response length counts only the remaining bytes when resuming; for
					// example, 300 bytes in the temp file plus a 206 of length 700 gives fileSize
					// 1000.
					fileSize = connection.getContentLength();
					// 支持断点续传则需要加上已经下载的字节数completeSize
					if (append) {
						fileSize += completeSize;
					}
					// A non-positive size is reported as a no-update error and leaves the temp
					// file untouched.
					if (fileSize <= 0) {
						status = FotaConstants.STATUS_ERROR;
						listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(), status,
								FotaConstants.NOUPDATE_ERROR,
								"getContentLength fileSize<=0");
						return;
					}
					// When resuming, a 200 means the server is sending the whole file, and
					// appending it would repeat the first bytes, so it fails as an IO error.
					if (completeSize > 0 && responseCode != HttpURLConnection.HTTP_PARTIAL) {
						throw new IOException(
								"FotaDownloader responseCode error");
					}
					// 回调已经下载的字节数completeSize
					if (completeSize > 0) {
						// Multiplication comes before division in long arithmetic: 300 * 100 /
						// 1000 gives 30.
						int progress = (int) (completeSize * 100 / fileSize);
						listener.onDownloadProgress(fotaRootXmlInfo.getFotaKeyName(), true,
								progress, completeSize, fileSize);

					}
					// A temp file that already holds fileSize bytes is renamed without reading the
					// body, and is reported with isBegin true.
					if (fileTemp.length() >= fileSize) {
						if (!fileTemp.renameTo(downFile)) {
							throw new IOException(
									"FotaDownloader file renameTo fail");
						}
						status = FotaConstants.STATUS_FINISH;
						UpdateLog.d(downFile.getAbsolutePath() + "  (FotaDownloader)have downloaded,and size is:"+ downFile.length());
						listener.onDownloadComplete(fotaRootXmlInfo.getFotaKeyName(), true);
					} else {
						// 检查需要的空间
						if (!environment.isDownloadDirEnough(fileSize - fileTemp.length())) {
							// Free space is checked only for the bytes still missing, 1000 - 300 =
							// 700 in the example above.
							status = FotaConstants.STATUS_ERROR;
							listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(), status,
									FotaConstants.STORAGE_ERROR,
									"storage not ready");
							return;
						}
						// Append mode keeps the bytes already downloaded; with a fresh start the
						// empty file is simply overwritten.
						fos = new FileOutputStream(fileTemp, append);
						input = connection.getInputStream();
						int len = -1;
						// Buffer length comes from the params and must be positive for reads to
						// make progress.
						byte[] buffer = new byte[downloadParams.getBufferSize()];
						// 之前汇报进度的时间点
						long checkTime = System.currentTimeMillis();
						// 之前控制流量的时间点
						long beforeLimitDownloadSpeedTime = System.currentTimeMillis();
						// The loop ends at end of stream or on cancel. The rename happens only
						// when completeSize reaches fileSize; otherwise the temp file stays, and
						// only a stream that ended early is reported, as an IO error.
						while ((len = input.read(buffer)) != -1) {
							// Cancel is checked after the read and before the write, so the buffer
							// just read is dropped and not counted.
							if (status == FotaConstants.STATUS_CANCEL) {
								UpdateLog.d("=======FotaDownloader cancel download=======");
								break;
							}
							fos.write(buffer, 0, len);
							completeSize += len;
							// 字节数递增
							bytesDownloadOneTime += len;
							long curTime = System.currentTimeMillis();
							// 大于进度间隔，则汇报进度
							if (curTime - checkTime > downloadParams.getProgressTime()) {
								// Reported only when more than getProgressTime() milliseconds have
								// passed since the last report, so fast reads do not flood the
								// listener.
								int progress = (int) (completeSize * 100 / fileSize);
								listener.onDownloadProgress(fotaRootXmlInfo.getFotaKeyName(), false, progress, completeSize, fileSize);
								checkTime = curTime;
							}
							//产品的流量控制代码
							downloadSpeedLimiter.limitDownloadSpeed(bytesDownloadOneTime,System.currentTimeMillis() - beforeLimitDownloadSpeedTime);
							// 重新开始记录下载字节数
							bytesDownloadOneTime = 0;
							// Reset after the limiter returns, so any time spent inside the
							// limiter is left out of the next measured interval.
							beforeLimitDownloadSpeedTime = System.currentTimeMillis();
						}
						// 下载完成
						if (completeSize >= fileSize) {
							// A fresh transfer that reaches fileSize is reported with isBegin
							// false, unlike the early rename above.
							if (!fileTemp.renameTo(downFile)) {
								throw new IOException("file renameTo fail");
							}
							status = FotaConstants.STATUS_FINISH;
							listener.onDownloadComplete(fotaRootXmlInfo.getFotaKeyName(), false);
						} else if (status != FotaConstants.STATUS_CANCEL) {
							throw new IOException("FotaDownloader stream ended early");
						}
					}
				} else {
					// Other response codes are thrown so that they share the IO error handling
					// below.
					throw new IOException("responseCode error");
				}
			} catch (SocketTimeoutException e) {
				// Timeouts and socket errors are caught before IOException, their superclass, so
				// each gets its own error code.
				status = FotaConstants.STATUS_ERROR;
				UpdateLog.e("FotaDownloader SocketTimeoutException error:",e);
				listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(), status, FotaConstants.TIMEOUT_ERROR, "SocketTimeoutException:" + e.getMessage());
			} catch (SocketException e) {
				status = FotaConstants.STATUS_ERROR;
				UpdateLog.e("FotaDownloader SocketException error:", e);
				listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(), status, FotaConstants.NETWORK_ERROR, "SocketException:" + e.getMessage());
			} catch (IOException e) {
				status = FotaConstants.STATUS_ERROR;
				UpdateLog.e("FotaDownloader IOException error:", e);
				//剩余空间不足，之前判断空间，下载了还是抛了IOException
				if (!environment.isDownloadDirEnough(fileSize - completeSize)) {
					// A failed write is labelled a storage error when the bytes still missing no
					// longer fit; otherwise it is a plain IO error.
					listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(), status, FotaConstants.STORAGE_ERROR, "IOException:storage not ready");
				}else{
				    listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(), status, FotaConstants.IO_ERROR, "IOException:" + e.getMessage());
				}
			} finally {
				// Runs on every path, including the early returns, and closes the streams while
				// keeping the temp file for a later resume.
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						UpdateLog.e("FotaDownloader FileOutputStream IOException:" + e.getMessage(), e);
					}
				}
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						UpdateLog.e("FotaDownloader InputStream IOException:" + e.getMessage(), e);
					}
				}
				if (connection != null) {
					connection.disconnect();
				}
			}

		}

	}

}
