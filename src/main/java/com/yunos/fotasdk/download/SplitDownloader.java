/*
 * Downloads an update package stored on the server as several numbered ".zip" parts. It fetches
 * the parts one after another over HTTP and appends them to a single temp file, which is renamed
 * to the final name once every part has arrived. download checks the split count. init resolves
 * the size and paths, checks free space, and through saveDownloadInfo turns the temp file's
 * current length into a resume point. A background worker then runs the sequential fetch. The
 * volatile status field is shared by the caller and the worker: cancelDownload sets it, and the
 * worker polls it between reads and between splits, while listener callbacks report progress,
 * completion and errors.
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
 * 分包下载器
 */

public class SplitDownloader implements IDownloader {
	/**
	 * Every split except the last is assumed to be exactly this many bytes, because the resume
	 * point is derived by dividing the temp file length by this value.
	 */
	private static final long SplitSize = (10 * 1024 * 1024L); // 10M

	/**
	 * Starts at -1 and is written by init, download, cancelDownload and the worker thread;
	 * volatile so the worker sees a cancel set from another thread.
	 */
	private volatile int status = -1;
	private String localName;
	private String localPath;
	private File fileTemp = null;
	private File downFile = null;

	private long fileSize;
	/**
	 * Filled by saveDownloadInfo and read by the worker; entry i holds the URL of split number
	 * i+1.
	 */
	private String[] splitUrls;

	/**
	 * Resume point computed once in saveDownloadInfo and copied into the worker's own counters
	 * when it starts.
	 */
	private DownloadInfo downInfo;

	private FotaRootXmlInfo fotaRootXmlInfo;

	private IFotaListener listener = null;

	private IFotaEnvironment environment = null;

	private IDownloadSpeedLimiter downloadSpeedLimiter = null;

	/**
	 * The environment and the speed limiter are taken from the listener here, so the listener must
	 * be non-null and supply both.
	 */
	public SplitDownloader(FotaRootXmlInfo fotaRootXmlInfo,
			IFotaListener listener) {
		this.fotaRootXmlInfo = fotaRootXmlInfo;
		this.listener = listener;
		this.environment = listener.getEnvironment();
		this.downloadSpeedLimiter = listener.getDownloadSpeedLimiter();
	}

	/**
	 * Called after every buffer write with the bytes just written and the milliseconds since the
	 * previous write, so the limiter can pause to hold the rate.
	 */
	private void limitDownloadSpeed(long bytes, long timeNeeded) {
		downloadSpeedLimiter.limitDownloadSpeed(bytes, timeNeeded);
	}

	/**
	 * Acts only when status is STATUS_INIT, which init sets just before calling. Example: a
	 * 26214400-byte (25 MiB) temp file gives split index 2 with 5242880 bytes already inside the
	 * third split. This is only right if every earlier split was exactly SplitSize.
	 */
	private boolean saveDownloadInfo(DownloadParams downloadParams) {
		if (status == FotaConstants.STATUS_INIT) {
			long completeSize = fileTemp.length(); // 已完成下载文件大小
			splitUrls = getSplitUrls(downloadParams.getDownloadUrl(),
					fotaRootXmlInfo.getSplitNum());
			if (null == splitUrls || splitUrls.length == 0) {
				status = FotaConstants.STATUS_ERROR;
				listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(),
						status, FotaConstants.SPLIT_ERROR, "split Urls is null");
				return false;
			}
			// An empty temp file means starting at the first split with offset zero.
			if (completeSize <= 0) {
				downInfo = new DownloadInfo(0, true, 0, 0L);
				return true;
			}

			// 已完成文件对应的分包号
			int splitCompeleteNum = (int) (completeSize / SplitSize);
			// 在当前分包里，已经完成的文件大小
			long splitCompeleteSize = completeSize % SplitSize;

			downInfo = new DownloadInfo(completeSize, true, splitCompeleteNum,
					splitCompeleteSize);
			return true;
		}
		return false;
	}

	/**
	 * Returns true only when every check passes and saveDownloadInfo succeeds; each false path
	 * shown here has already sent the listener an error or a completion callback.
	 */
	private boolean init(DownloadParams downloadParams) {
		// Resets any status left from an earlier run before the checks begin.
		status = -1;
		try {
			fileSize = FotaUtils
					.computeFileSize(fotaRootXmlInfo.getSize());
			UpdateLog.d("SplitDownloader 获得下载文件大小:" + fileSize);
			if (fileSize <= 0) {
				status = FotaConstants.STATUS_ERROR;
				listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(),
						status, FotaConstants.NOUPDATE_ERROR, "getContentLength fileSize<=0");
				return false;
			}
			this.localName = FotaUtils.getFileName(downloadParams
					.getDownloadUrl());
			this.localPath = environment.getFileDownloadDir(fotaRootXmlInfo
					.getFotaKeyName());
			if (null == localPath) {
				status = FotaConstants.STATUS_ERROR;
				listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(),
						status, FotaConstants.STORAGE_ERROR, "storage dir not ready!");
				return false;
			}
			downFile = new File(localPath, localName);
			// Canonical paths resolve ".." and links, so a name taken from the URL that would land
			// outside the download directory is rejected; the IOException is reported by the catch
			// below.
			if (!isInsideDir(new File(localPath), downFile)) {
				throw new IOException("invalid download file name: " + localName);
			}
			UpdateLog.d("SplitDownloader download file:"
					+ downFile.getAbsolutePath());
			// A final file that already exists counts as a finished download: the listener is told
			// with the flag set to true, and false is returned so no worker starts.
			if (downFile.exists()) {
				status = FotaConstants.STATUS_FINISH;
				UpdateLog.d(downFile.getAbsolutePath()
						+ "  have downloaded(SplitDownloader),and size is:"
						+ downFile.length());
				listener.onDownloadComplete(fotaRootXmlInfo.getFotaKeyName(), true);
				return false;
			}
			fileTemp = new File(localPath, localName
					+ downloadParams.getTempSuffixName());
			if (!isInsideDir(new File(localPath), fileTemp)) {
				throw new IOException("invalid download file name: " + localName);
			}
			if (!fileTemp.exists()) {
				UpdateLog.d("SplitDownloader createNewFile file:"
						+ fileTemp.getName());
				fileTemp.createNewFile();
			}

			// Only the missing bytes must fit, e.g. a 30 MiB package with 12 MiB already in the
			// temp file needs 18 MiB free.
			if (!environment.isDownloadDirEnough(fileSize - fileTemp.length())) {
				status = FotaConstants.STATUS_ERROR;
				listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(),
						status, FotaConstants.STORAGE_ERROR, "storage space is not enough.");
				return false;
			}
			status = FotaConstants.STATUS_INIT;
			return saveDownloadInfo(downloadParams);
		} catch (IOException e) {
			UpdateLog.e("SplitDownloader error:", e);
			status = FotaConstants.STATUS_ERROR;
			// fileSize > 0 means the size was known before the failure; if the whole package would
			// not fit, the error is reported as storage rather than I/O.
			if (fileSize > 0 && !environment.isDownloadDirEnough(fileSize)) {
				listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(),
						status, FotaConstants.STORAGE_ERROR, "storage space is not enough.");
				return false;
			}
			listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(), status,
					FotaConstants.IO_ERROR, "IOException:" + e.getMessage());
			return false;
		}
	}

	@Override
	public boolean cancelDownload() {
		UpdateLog.d("SplitDownloader cancelDownload======");
		status = FotaConstants.STATUS_CANCEL;
		return true;
	}

	@Override
	public void download(DownloadParams downloadParams) {
		// Null params are replaced by defaults, and a null or empty URL falls back to the URL from
		// the root XML info.
		if (null == downloadParams) {
			downloadParams = new DownloadParams();
		}

		if (null == downloadParams.getDownloadUrl()
				|| "".equals(downloadParams.getDownloadUrl())) {
			downloadParams.setDownloadUrl(fotaRootXmlInfo.getDownloadUrl());
		}
		// A split count of 1 or less is not handled by this class and is reported as
		// NOUPDATE_ERROR.
		if (fotaRootXmlInfo.getSplitNum() > 1) {
			// The fetch runs on a new thread, so download returns at once and every result arrives
			// through the listener.
			if (init(downloadParams) && this.status == FotaConstants.STATUS_INIT) {
				this.status = FotaConstants.STATUS_DOWNLOADING;
				new Thread(new SplitDownloadWorker(downloadParams)).start();
			}
		} else {
			status = FotaConstants.STATUS_ERROR;
			listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(), status,
					FotaConstants.NOUPDATE_ERROR, "SplitDownloader SplitNum<=1 ");
		}

	}

	/**
	 * Copies the resume point into its own counters and advances them as bytes are written, so
	 * they always match the temp file length.
	 */
	class SplitDownloadWorker implements Runnable {
		private DownloadParams downloadParams;

		private long completeSize;
		private int splitCompleteNum;
		private long splitCompleteSize;

		public SplitDownloadWorker(DownloadParams downloadParams) {
			this.downloadParams = downloadParams;
		}

		public void run() {
			FileOutputStream fos = null;
			try {
				// 已完成下载文件大小
				completeSize = downInfo.getCompleteSize();
				// 已完成下载文件对应的分包号
				splitCompleteNum = downInfo.getSplitCompleteNum();
				// 在当前分包里，已经完成的文件大小
				splitCompleteSize = downInfo.getSplitCompleteSize();

				// When resuming, one progress callback with the flag true reports the starting
				// point, e.g. 25 MiB of 40 MiB gives 62.
				if (completeSize > 0) {
					int progress = (int) ((completeSize * 100) / fileSize);
					listener.onDownloadProgress(
							fotaRootXmlInfo.getFotaKeyName(), true, progress,
							completeSize, fileSize);
				}
				// Appends when resuming so bytes from earlier runs are kept; otherwise the temp
				// file is truncated.
				fos = new FileOutputStream(fileTemp, completeSize > 0);
				long now = 0;
				// Starts at the split that was only partly done, and checks for a cancel before
				// opening each connection.
				for (int i = splitCompleteNum; i < splitUrls.length; i++) {
					if (status == FotaConstants.STATUS_CANCEL) {
						UpdateLog.d("SplitDownloader download cancel");
						break;
					}
					HttpURLConnection urlConn = null;
					InputStream in = null;
					try {
						UpdateLog.d("SplitDownloader开始下载第" + (i + 1) + "个文件");
						UpdateLog.d("SplitDownloader url:" + splitUrls[i]);
						URL url = new URL(splitUrls[i]);
						HttpHost proxy = downloadParams.getProxyHost();
						if (null == proxy) {
							urlConn = (HttpURLConnection) url.openConnection();
						} else {
							urlConn = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.getHostName(), proxy.getPort())));
						}
						urlConn.setConnectTimeout(downloadParams
								.getConnectTimeout());
						urlConn.setReadTimeout(downloadParams.getReadTimeout());
						urlConn.setRequestMethod("GET");
						urlConn.setUseCaches(false);
						UpdateLog.d("SplitDownloader splitCompeleteSize:"
								+ splitCompleteSize);
						// The range is relative to the current split file, not the whole package,
						// so a fresh split asks for "bytes=0-".
						urlConn.setRequestProperty("Range", "bytes="
								+ splitCompleteSize
								+ "-");
						urlConn.connect();
						int responseCode = urlConn.getResponseCode();
						UpdateLog.d("SplitDownloader responseCode:"
								+ responseCode);
						// Only 200 or 206 is accepted. Returning here still runs the finally
						// blocks, which close the stream, the connection and the file, and the
						// temp file is left in place.
						if (responseCode != HttpURLConnection.HTTP_OK
								&& responseCode != HttpURLConnection.HTTP_PARTIAL) {
							status = FotaConstants.STATUS_ERROR;
							listener.onDownloadError(
									fotaRootXmlInfo.getFotaKeyName(), status,
									FotaConstants.SPLIT_ERROR, "split connection response code error");
							return;
						}
						// When resuming inside a split, a 200 would mean the server ignored the
						// range and resent from byte 0, and appending that would corrupt the file.
						if ((splitCompleteSize > 0)
								&& (responseCode != HttpURLConnection.HTTP_PARTIAL)) {
							status = FotaConstants.STATUS_ERROR;
							listener.onDownloadError(
									fotaRootXmlInfo.getFotaKeyName(), status,
									FotaConstants.SPLIT_ERROR, "split connection response not 206");
							return;
						}
						in = urlConn.getInputStream();
						int len = -1;
						byte[] buffer = new byte[downloadParams.getBufferSize()];
						long timing = System.currentTimeMillis();
						now = System.currentTimeMillis();
						// read runs before the status test, so a buffer read after a cancel is
						// dropped unwritten and uncounted, keeping the counters equal to the bytes
						// on disk.
						while ((len = in.read(buffer)) != -1
								&& status != FotaConstants.STATUS_CANCEL) {
							fos.write(buffer, 0, len);
							splitCompleteSize += len;
							completeSize += len;
							// 发送进度，每隔progressTime发送一次
							if (System.currentTimeMillis() - timing > downloadParams
									.getProgressTime()) {
								// Throttled to one callback per progressTime; the percentage is
								// truncated, so 99.9% is reported as 99.
								int progress = (int) ((completeSize * 100) / fileSize);
								listener.onDownloadProgress(
										fotaRootXmlInfo.getFotaKeyName(),
										false, progress, completeSize, fileSize);
								timing = System.currentTimeMillis();
							}
							limitDownloadSpeed(len, System.currentTimeMillis()
									- now);
							now = System.currentTimeMillis();
						}
						// A cancelled split is not counted as done, so splitCompleteSize keeps the
						// partial offset for the next resume. Every split but the last is SplitSize
						// long, so one that ended short is an IO error.
						if (status == FotaConstants.STATUS_CANCEL) {
							UpdateLog.d("SplitDownloader download while cancel");
						} else if (completeSize < Math.min((i + 1) * SplitSize, fileSize)) {
							throw new IOException("SplitDownloader split " + (i + 1) + " ended early");
						} else {
							splitCompleteSize = 0;
							splitCompleteNum++;
						}
					} finally {
						try {
							if (null != in) {
								in.close();
							}
						} catch (IOException e) {
							UpdateLog.e("SplitDownloader-IOException -error:", e);
						}
						if (null != urlConn) {
							urlConn.disconnect();
						}
					}
				}
				// Reaches the split count only if no split was cancelled or cut short; a cancelled
				// run matches neither branch and sends no callback. A failed rename goes to the
				// IOException handler below.
				if (splitCompleteNum == fotaRootXmlInfo.getSplitNum()) {
					if (fileTemp.renameTo(downFile)) {// 下载完成
						status = FotaConstants.STATUS_FINISH;
						listener.onDownloadComplete(
								fotaRootXmlInfo.getFotaKeyName(), false);
					} else {
						throw new IOException("file renameTo fail");
					}
				} else if (completeSize > fileSize) {
					status = FotaConstants.STATUS_ERROR;
					listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(),
							status, FotaConstants.SPLIT_ERROR,
							"split files size is greater than Whole File");
				}
			} catch (SocketTimeoutException e) {
				status = FotaConstants.STATUS_ERROR;
				UpdateLog.e("SplitDownloader-SocketTimeoutException-error:", e);
				listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(),
						status, FotaConstants.TIMEOUT_ERROR, "SocketTimeoutException:"
								+ e.getMessage());
			} catch (SocketException e) {
				status = FotaConstants.STATUS_ERROR;
				UpdateLog.e("SplitDownloader-SocketException-error:", e);
				listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(),
						status, FotaConstants.NETWORK_ERROR,
						"SocketException:" + e.getMessage());
			} catch (IOException e) {
				status = FotaConstants.STATUS_ERROR;
				UpdateLog.e("SplitDownloader-IOException--error:", e);
				// The remaining size decides whether the failure is reported as storage
				// (STORAGE_ERROR) or plain I/O (IO_ERROR).
				if (!environment.isDownloadDirEnough(fileSize - completeSize)) {
					listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(),
							status, FotaConstants.STORAGE_ERROR, "storage not ready");
				} else {
					listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(),
							status, FotaConstants.IO_ERROR, "IOException:" + e.getMessage());
				}
			} finally {
				// Runs on every exit, including the early returns after a bad response code.
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						UpdateLog.e("SplitDownloader-fos--error:", e);
					}
				}
			}

		}
	}

	/**
	 * Appending the separator stops a sibling such as "/data/dl2" from matching the base
	 * "/data/dl"; getCanonicalPath can itself throw IOException.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	private String[] getSplitUrls(String url, int splitNum) {
		// "a/pkg.zip" with splitNum 3 gives "a/pkg_1.zip", "a/pkg_2.zip" and "a/pkg_3.zip". Any
		// URL not ending in ".zip" yields null, which saveDownloadInfo reports as SPLIT_ERROR.
		if (url.endsWith(".zip")) {
			// splitNum 0 would give an empty array, which saveDownloadInfo rejects like null; the
			// substring strips the four characters of ".zip".
			String[] strUrls = new String[splitNum];
			String strPre = url.substring(0, url.length() - 4);
			for (int i = 1; i <= splitNum; i++) {
				strUrls[i - 1] = strPre + "_" + i + ".zip";
			}
			return strUrls;
		}
		return null;
	}

}
