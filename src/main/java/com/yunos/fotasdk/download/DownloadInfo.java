/*
 * Mutable holder for the progress of one download: bytes done overall, whether the download is
 * split into parts, how many parts are finished, and how many bytes of the current split are done.
 * Values are stored exactly as given, with no range checks.
 */
package com.yunos.fotasdk.download;

/**
 * 下载信息实体类定义
 * 
 *
 */
public class DownloadInfo {

	// 当前下载数据大小
	private long completeSize;
	// 是否使用分包下载
	private boolean isSplit;
	// 当前分包下载已经下载完成的分包个数
	private int splitCompleteNum;
	// 当前分包下载已经下载的数据大小
	private long splitCompleteSize;

	/**
	 * Arguments are taken in field order and not validated, so negative sizes or counts are kept
	 * as passed.
	 */
	public DownloadInfo(long completeSize, boolean isSplit,
			int splitCompleteNum, long splitCompleteSize) {
		this.completeSize = completeSize;
		this.isSplit = isSplit;
		this.splitCompleteNum = splitCompleteNum;
		this.splitCompleteSize = splitCompleteSize;
	}

	public long getCompleteSize() {
		return completeSize;
	}

	public void setCompleteSize(long compeleteSize) {
		this.completeSize = compeleteSize;
	}

	public boolean isSplit() {
		return isSplit;
	}

	public void setSplit(boolean isSplit) {
		this.isSplit = isSplit;
	}

	public int getSplitCompleteNum() {
		return splitCompleteNum;
	}

	public void setSplitCompleteNum(int splitCompeleteNum) {
		this.splitCompleteNum = splitCompeleteNum;
	}

	public long getSplitCompleteSize() {
		return splitCompleteSize;
	}

	public void setSplitCompleteSize(long splitCompeleteSize) {
		this.splitCompleteSize = splitCompeleteSize;
	}

}
