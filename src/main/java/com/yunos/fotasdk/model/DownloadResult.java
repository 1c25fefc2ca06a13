/*
 * Carries the outcome of one app package's download: the status with its error code and message,
 * the local file, the byte counts, and whether the file was left over from an earlier download.
 * Only status, the error fields and begin can be read back through this class. The other fields
 * have setters only.
 */
package com.yunos.fotasdk.model;

/**
 * 单个应用包的下载结果，由SingleAppDownload填写，AppDownloader据此回调
 */
public class DownloadResult {

	private String packageName; // 应用包名
	private int status; // 下载状态: 2 下载异常，3 主动取消下载，4 下载完
	private int errCode; // 下载错误码
	private String errMsg; // 下载错误信息
	private String localFile; // 本地文件路径
	private boolean begin; // 是否为以前下载遗留的安装包
	private long completeSize; // 已完成下载的字节数
	private long fileSize; // 文件总字节数

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getErrCode() {
		return errCode;
	}

	public void setErrCode(int errCode) {
		this.errCode = errCode;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	public void setLocalFile(String localFile) {
		this.localFile = localFile;
	}

	public boolean isBegin() {
		return begin;
	}

	public void setBegin(boolean begin) {
		this.begin = begin;
	}

	public void setCompleteSize(long completeSize) {
		this.completeSize = completeSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
}
