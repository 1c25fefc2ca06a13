/*
 * Downloads one app package over HTTP into a per-package directory and resumes from a temporary
 * file when that file already holds bytes. download fills in a missing URL, then calls init to
 * resolve the paths and to stop early when the final file already exists. It then runs
 * downloadWorker, which requests a byte range, streams into the temp file, reports progress to the
 * listener, throttles through the speed limiter, and finally renames and verifies the package. The
 * volatile status field is shared: cancelDownload writes it and the read loop checks it on each
 * chunk, so a cancel from another thread is seen. Outcomes go into the returned DownloadResult
 * instead of being thrown.
 */
package com.yunos.fotasdk.download;

import com.yunos.fotasdk.client.IDownloadSpeedLimiter;
import com.yunos.fotasdk.client.IFotaEnvironment;
import com.yunos.fotasdk.client.IFotaListener;
import com.yunos.fotasdk.model.DownloadParams;
import com.yunos.fotasdk.model.DownloadResult;
import com.yunos.fotasdk.model.SystemAppXmlInfo;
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

public class SingleAppDownload {
	/**
	 * Expected total package size: the response length plus any bytes already in the temp file.
	 * getProgress divides by it.
	 */
	private long fileSize; // 下载包大小
	// 状态：-1 初始，0 就绪，1 下载中，2 出错，3 已取消，4 已完成
	private volatile int status = -1;
	private String localPath; // 下载路径
	private String localName; // 下载包名称
	private File fileTemp = null; // 下载临时文件
	private File downFile = null; // 下载包文件
	private SystemAppXmlInfo systemAppXmlInfo;
	private IFotaListener listener = null;
	private IFotaEnvironment environment = null;
	private IDownloadSpeedLimiter downloadSpeedLimiter = null;

	/**
	 * The environment and speed limiter are read from the listener once here, so the listener must
	 * be non-null.
	 */
	public SingleAppDownload(SystemAppXmlInfo systemAppXmlInfo,
			IFotaListener listener) {
		this.systemAppXmlInfo = systemAppXmlInfo;
		this.listener = listener;
		this.environment = listener.getEnvironment();
		this.downloadSpeedLimiter = listener.getDownloadSpeedLimiter();
	}

	/**
	 * 初始化下载参数，进行目录判断和准备，支持断点续传
	 */
	private boolean init(DownloadResult result, DownloadParams downloadParams) {
		try {
			// The file name comes from the URL, so the same URL always maps to the same final and
			// temp file names.
			localName = FotaUtils.getFileName(downloadParams.getDownloadUrl());
			localPath = environment.getFileDownloadDir(systemAppXmlInfo
					.getPackageName());
			// A null directory ends with a storage error before any file is touched.
			if (localPath == null) {
				status = FotaConstants.STATUS_ERROR;
				result.setStatus(status);
				result.setErrCode(FotaConstants.STORAGE_ERROR);
				result.setErrMsg("storage dir not ready!");
				return false;
			}
			downFile = new File(localPath, localName);
			result.setLocalFile(downFile.getCanonicalPath());
			// An existing final file counts as finished. Its length fills both sizes, and
			// returning false keeps download from starting the worker, though the result reports
			// finish.
			if (downFile.exists()) {
				status = FotaConstants.STATUS_FINISH;
				UpdateLog.d(downFile.getAbsolutePath()
						+ "  have downloaded(SingleAppDownloader),and size is:"
						+ downFile.length());
				result.setStatus(status);
				result.setBegin(true);
				result.setCompleteSize(downFile.length());
				result.setFileSize(downFile.length());
				return false;
			} else {
				// The temp file is the final name plus the suffix. Its current length becomes the
				// resume offset in downloadWorker.
				fileTemp = new File(localPath, localName
						+ downloadParams.getTempSuffixName());
				if (!fileTemp.exists()) {
					UpdateLog.d("SingleAppDownloader createNewFile file:"
							+ fileTemp.getName());
					fileTemp.createNewFile();
				}
			}
			status = FotaConstants.STATUS_INIT;
			return true;
		} catch (IOException e) {
			UpdateLog.e("SingleAppDownloader IO error:", e);
			status = FotaConstants.STATUS_ERROR;
			result.setStatus(status);
			result.setErrCode(FotaConstants.IO_ERROR);
			result.setErrMsg(e.getMessage());
			return false;
		}
	}

	/**
	 * 执行下载
	 */
	public DownloadResult download(DownloadParams downloadParams) {
		DownloadResult result = new DownloadResult();
		result.setPackageName(systemAppXmlInfo.getPackageName());
		// Null params are replaced by defaults, and a null or empty URL falls back to the one in
		// systemAppXmlInfo.
		if (downloadParams == null) {
			downloadParams = new DownloadParams();
		}
		if (downloadParams.getDownloadUrl() == null
				|| "".equals(downloadParams.getDownloadUrl())) {
			downloadParams.setDownloadUrl(systemAppXmlInfo.getDownloadUrl());
		}
		// init sets STATUS_INIT when it returns true. If cancelDownload runs in between, status is
		// no longer INIT and the worker is not started.
		if (init(result, downloadParams) && status == FotaConstants.STATUS_INIT) {
			status = FotaConstants.STATUS_DOWNLOADING;
			downloadWorker(downloadParams, result);
		}
		return result;
	}

	/**
	 * 取消下载
	 */
	public boolean cancelDownload() {
		UpdateLog.d("SingleAppDownloader=========cancelDownload======");
		// 下载循环通过此值来判断是否取消下载
		status = FotaConstants.STATUS_CANCEL;
		return true;
	}

	/**
	 * Returns true only when the package ends up finished. Every return path sets the result
	 * status first.
	 */
	private boolean downloadWorker(DownloadParams downloadParams,
			DownloadResult result) {
		HttpURLConnection conn = null;
		FileOutputStream fos = null;
		InputStream is = null;
		long completeSize = 0;
		try {
			boolean isPartial = false;
			// Bytes left by an earlier attempt set the resume offset. Zero means a fresh download.
			completeSize = fileTemp.length();
			if (completeSize > 0)
				isPartial = true;
			UpdateLog.d("SingleAppDownloader remote url:"
					+ downloadParams.getDownloadUrl());
			URL url = new URL(downloadParams.getDownloadUrl());
			HttpHost host = downloadParams.getProxyHost();
			if (host == null) {
				conn = (HttpURLConnection) url.openConnection();
			} else {
				conn = (HttpURLConnection) url
						.openConnection(new Proxy(
								Proxy.Type.HTTP,
								new InetSocketAddress(host.getHostName(), host
										.getPort())));
			}
			conn.setConnectTimeout(downloadParams.getConnectTimeout());
			conn.setReadTimeout(downloadParams.getReadTimeout());
			conn.setRequestMethod("GET");
			conn.setUseCaches(false);
			// The Range header is sent even at offset 0 as "bytes=0-", so the server may answer
			// 200 or 206.
			conn.setRequestProperty("Range", "bytes=" + completeSize + "-");
			conn.connect();
			int responseCode = conn.getResponseCode();
			UpdateLog.d("SingleAppDownloader responseCode:" + responseCode);
			if ((responseCode != HttpURLConnection.HTTP_OK) && (responseCode != HttpURLConnection.HTTP_PARTIAL)) {
				throw new IOException("responseCode error");
			}
			// For a 206 the content length covers only the remaining bytes, so the resumed bytes
			// are added back. For example, 4000 bytes in the temp file plus 6000 remaining gives
			// 10000. An unknown length comes back as -1.
			fileSize = conn.getContentLength(); // 获取下载包大小
			if (isPartial) {// 续传时，大小要加上原来已完成的
				fileSize += completeSize;
			}
			UpdateLog.d("SingleAppDownloader 获得下载文件大小:" + fileSize);
			// With nothing resumed, an unknown or zero length ends as NOUPDATE_ERROR.
			if (fileSize <= 0) {
				status = FotaConstants.STATUS_ERROR;
				result.setStatus(status);
				result.setErrCode(FotaConstants.NOUPDATE_ERROR);
				result.setErrMsg("getContentLength fileSize<=0");
				return false;
			}
			// A 200 on a resume carries the whole body from byte 0. Appending it to the temp file
			// would duplicate data, so it is treated as an IO error.
			if (completeSize > 0 && responseCode != HttpURLConnection.HTTP_PARTIAL) {// 服务器支持断点续传时，取部分，responseCode才返回206
				throw new IOException("SingleAppDownloader responseCode error");
			}
			// The initial report passes true for a resume, so the listener sees the progress
			// already on disk.
			if (completeSize > 0) {
				if (downloadParams.getTotalFileSize() == 0) {
					listener.onDownloadProgress(
							downloadParams.getFotaKeyName(), true,
							getProgress(completeSize, downloadParams),
							completeSize, fileSize);
				} else {
					listener.onDownloadProgress(
							downloadParams.getFotaKeyName(), true,
							getProgress(completeSize, downloadParams),
							downloadParams.getTotalCompleteSize()
									+ completeSize,
							downloadParams.getTotalFileSize());
				}
			}
			// If the temp file already holds the whole package, it is renamed and reported
			// finished without calling verifyPackage.
			if (fileTemp.length() >= fileSize) {
				if (!fileTemp.renameTo(downFile)) {
					throw new IOException("SingleAppDownloader file renameTo fail");
				}
				status = FotaConstants.STATUS_FINISH;
				UpdateLog.d(downFile.getAbsolutePath()
						+ "  (SingleAppDownloader)have downloaded,and size is:"
						+ downFile.length());
				result.setStatus(status);
				result.setBegin(true);
				result.setCompleteSize(downFile.length());
				result.setFileSize(downFile.length());
				return true;
			}
			// Free space is checked only for the bytes still to fetch.
			if (!environment.isDownloadDirEnough(fileSize
					- fileTemp.length())) {
				status = FotaConstants.STATUS_ERROR;
				result.setStatus(status);
				result.setErrCode(FotaConstants.STORAGE_ERROR);
				result.setErrMsg("storage not ready");
				return false;
			}
			// Append mode keeps the resumed bytes. Otherwise the empty temp file is written from
			// the start.
			fos = new FileOutputStream(fileTemp, isPartial);
			is = conn.getInputStream();
			int read = -1;
			byte[] buf = new byte[downloadParams.getBufferSize()]; // 读写缓冲区
			long progressStartTime = System.currentTimeMillis();
			long perReadTime = System.currentTimeMillis();
			while ((read = is.read(buf)) != -1) {
				// The check comes after a read but before the write, so the chunk just read is
				// dropped. The temp file then still ends exactly where the next resume will start.
				if (status == FotaConstants.STATUS_CANCEL) {
					// 如果是取消，则不删除临时文件，不加标志
					UpdateLog.d("=======SingleAppDownloader cancel download=======");
					break;
				}
				fos.write(buf, 0, read);
				completeSize += read;
				// Progress goes to the listener at most once per progressTime milliseconds, not on
				// every chunk.
				if (System.currentTimeMillis() - progressStartTime > downloadParams
						.getProgressTime()) {
					// 每隔 progressTime 回报一次下载进度
					if (downloadParams.getTotalFileSize() == 0) {
						listener.onDownloadProgress(
								downloadParams.getFotaKeyName(), false,
								getProgress(completeSize, downloadParams),
								completeSize, fileSize);
					} else {
						listener.onDownloadProgress(
								downloadParams.getFotaKeyName(), false,
								getProgress(completeSize, downloadParams),
								downloadParams.getTotalCompleteSize()
										+ completeSize,
								downloadParams.getTotalFileSize());
					}
					progressStartTime = System.currentTimeMillis();
				}
				// The limiter gets the chunk size and the time since the previous read finished,
				// which includes the write and any progress callback.
				downloadSpeedLimiter.limitDownloadSpeed(read, System.currentTimeMillis() - perReadTime);
				perReadTime = System.currentTimeMillis();
			}
			// Reaching fileSize is the only path that calls verifyPackage.
			if (completeSize >= fileSize) {
				if (!fileTemp.renameTo(downFile)) {
					throw new IOException("file renameTo fail");
				}
				boolean signOK = environment.verifyPackage(downFile);
				if (signOK) {
					status = FotaConstants.STATUS_FINISH;
					result.setStatus(status);
					result.setCompleteSize(downFile.length());
					result.setFileSize(downFile.length());
					return true;
				} else {
					status = FotaConstants.STATUS_ERROR;
					result.setStatus(status);
					result.setErrCode(FotaConstants.SIGNED_ERROR);
					result.setErrMsg("校验安装包失败");
					// A failed check deletes the package. File.delete removes a directory only
					// when it is empty, so the package-named parent goes only if nothing else is
					// in it.
					downFile.delete();
					if(downFile.getParentFile().getName().equals(systemAppXmlInfo.getPackageName())){
						downFile.getParentFile().delete();
					}
					return false;
				}
			} else {
				// Fewer bytes than fileSize means a cancel or a stream that ended early. The temp
				// file stays in place for resuming; an early end is reported as an IO error.
				if (status == FotaConstants.STATUS_CANCEL) {
					result.setStatus(status);
				} else {
					throw new IOException("SingleAppDownloader stream ended early");
				}
				return false;
			}
		} catch (SocketTimeoutException e) {
			// Timeouts are caught before SocketException and IOException, so each gets its own
			// error code.
			status = FotaConstants.STATUS_ERROR;
			UpdateLog.e("SingleAppDownloader SocketTimeoutException error:", e);
			result.setStatus(status);
			result.setErrCode(FotaConstants.TIMEOUT_ERROR);
			result.setErrMsg("SocketTimeoutException:" + e.getMessage());
			return false;
		} catch (SocketException e) {
			status = FotaConstants.STATUS_ERROR;
			UpdateLog.e("SingleAppDownloader SocketException error:", e);
			result.setStatus(status);
			result.setErrCode(FotaConstants.NETWORK_ERROR);
			result.setErrMsg("SocketException:" + e.getMessage());
			return false;
		} catch (IOException e) {
			status = FotaConstants.STATUS_ERROR;
			UpdateLog.e("SingleAppDownloader IOException error:", e);
			// A general IO error is reported as a storage error when the remaining space is short.
			// fileSize is still 0 if the failure came before the length was known.
			if (!environment.isDownloadDirEnough(fileSize - completeSize)) {
				result.setStatus(status);
				result.setErrCode(FotaConstants.STORAGE_ERROR);
				result.setErrMsg("IOException:storage not ready");
				return false;
			}
			result.setStatus(status);
			result.setErrCode(FotaConstants.IO_ERROR);
			result.setErrMsg("IOException:" + e.getMessage());
			return false;
		} finally {
			// The streams close and the connection disconnects on every path, including the early
			// returns inside the try block.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					UpdateLog.e(
							"SingleAppDownloader FileOutputStream IOException:"
									+ e.getMessage(), e);
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					UpdateLog.e(
							"SingleAppDownloader InputStream IOException:"
									+ e.getMessage(), e);
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Returns a percentage for this file alone, or across the whole batch when a total size is
	 * set. For example, 2500 of 10000 gives 25, and a batch of 30000 done plus 2500 out of 100000
	 * gives 32. Multiplying in long before dividing keeps large sizes from overflowing.
	 */
	private int getProgress(long compeleteSize, DownloadParams downloadParams) {
		if (downloadParams.getTotalFileSize() == 0) {
			return (int) (compeleteSize * 100 / fileSize);
		} else {
			return (int) ((downloadParams.getTotalCompleteSize() + compeleteSize) * 100 / downloadParams
					.getTotalFileSize());
		}
	}
}
