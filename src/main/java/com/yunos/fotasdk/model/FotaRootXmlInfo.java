/*
 * Holds one update description: metadata for a full system image, plus a list of SystemAppXmlInfo
 * entries for per-app updates. The error string and the size of that list drive the derived
 * queries getUpdateType, isHasUpdate, isFotaUpdate and isAppUpdate. The object travels between
 * components as a Parcelable. writeToParcel and readFromParcel must handle the fields in exactly
 * the same order, with the app list last, so a field added to one method has to be added to the
 * other at the same position.
 */
package com.yunos.fotasdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class FotaRootXmlInfo implements Parcelable {

	private String phoneType;
	private String baseVersion;
	private String androidVersion;
	private String systemVersion;
	private String releaseType;
	private String versionId;
	private String romId;
	private long timeStamp;
	private String updateInfoUrl;
	private String updateInfoText;
	private String downloadUrl;
	private String size;
	private int splitNum;
	private String downloadMd5;
	private String cdn;
	private String ossDownloadUrl;
	private String error;

	// 应用列表
	private List<SystemAppXmlInfo> systemAppXmlInfos = new ArrayList<SystemAppXmlInfo>();

	// 固定Action
	private String fotaKeyName = "com.yunos.osupdate.FOTA_UPDATE";
	/**
	 * Defaults to false and crosses the parcel as the int 1 or 0.
	 */
	private boolean needReboot = false;

	/**
	 * 是否需要重启系统
	 * 
	 * @return
	 */
	public boolean isNeedReboot() {
		return needReboot;
	}

	public void setNeedReboot(boolean needReboot) {
		this.needReboot = needReboot;
	}

	/**
	 * 判断更新类型: 0:全量，1:应用
	 * 
	 * @return
	 */
	public int getUpdateType() {
		// Looks only at the app list, so an entry with error "NoError" and one app still returns
		// 1, and an empty list returns 0 whatever error holds.
		if (systemAppXmlInfos.size() > 0) {
			return 1;
		} else {
			return 0;
		}
	}
	
	/**
	 * 判断是否有升级：error="NoError"，或者systemAppXmlInfos.size()>0
	 * @return
	 */
	public boolean isHasUpdate()
	{
		// Returns false only when both checks fail. For example, error "NoError" with an empty
		// list gives true, while a null error with an empty list gives false. Putting the literal
		// first means a null error gives false instead of throwing.
		if(!"NoError".equals(error)&&systemAppXmlInfos.size()<=0)
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * 判断是否全量更新，对于全量更新：error="NoError"
	 * @return
	 */
	public boolean isFotaUpdate()
	{
		// The match is exact and case-sensitive, and a null error gives false. This can be true at
		// the same time as isAppUpdate.
		if("NoError".equals(error))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * 判断是否应用更新，对于应用更新：systemAppXmlInfos.size()>0
	 * @return
	 */
	public boolean isAppUpdate()
	{
		// Agrees with getUpdateType: true here exactly when that method returns 1.
		if(systemAppXmlInfos.size()>0)
		{
			return true;
		}
		return false;
	}

	public String getPhoneType() {
		return phoneType;
	}

	public void setPhoneType(String phoneType) {
		this.phoneType = phoneType;
	}

	public String getBaseVersion() {
		return baseVersion;
	}

	public void setBaseVersion(String baseVersion) {
		this.baseVersion = baseVersion;
	}

	public String getAndroidVersion() {
		return androidVersion;
	}

	public void setAndroidVersion(String androidVersion) {
		this.androidVersion = androidVersion;
	}

	public String getSystemVersion() {
		return systemVersion;
	}

	public void setSystemVersion(String systemVersion) {
		this.systemVersion = systemVersion;
	}

	public String getReleaseType() {
		return releaseType;
	}

	public void setReleaseType(String releaseType) {
		this.releaseType = releaseType;
	}

	public String getVersionId() {
		return versionId;
	}

	public void setVersionId(String versionId) {
		this.versionId = versionId;
	}

	public String getRomId() {
		return romId;
	}

	public void setRomId(String romId) {
		this.romId = romId;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getUpdateInfoUrl() {
		return updateInfoUrl;
	}

	public void setUpdateInfoUrl(String updateInfoUrl) {
		this.updateInfoUrl = updateInfoUrl;
	}

	public String getUpdateInfoText() {
		return updateInfoText;
	}

	public void setUpdateInfoText(String updateInfoText) {
		this.updateInfoText = updateInfoText;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public int getSplitNum() {
		return splitNum;
	}

	public void setSplitNum(int splitNum) {
		this.splitNum = splitNum;
	}

	public String getDownloadMd5() {
		return downloadMd5;
	}

	public void setDownloadMd5(String downloadMd5) {
		this.downloadMd5 = downloadMd5;
	}

	public String getCdn() {
		return cdn;
	}

	public void setCdn(String cdn) {
		this.cdn = cdn;
	}

	public String getOssDownloadUrl() {
		return ossDownloadUrl;
	}

	public void setOssDownloadUrl(String ossDownloadUrl) {
		this.ossDownloadUrl = ossDownloadUrl;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getFotaKeyName() {
		return fotaKeyName;
	}

	public void setFotaKeyName(String fotaKeyName) {
		this.fotaKeyName = fotaKeyName;
	}

	/**
	 * 获取应用更新列表
	 * 
	 * @return
	 */
	public List<SystemAppXmlInfo> getSystemAppXmlInfos() {
		return systemAppXmlInfos;
	}

	/**
	 * 设置应用更新列表
	 * 
	 * @param systemAppXmlInfoList
	 */
	public void setSystemAppXmlInfos(List<SystemAppXmlInfo> systemAppXmlInfoList) {
		// Keeps the given list itself, so later changes the caller makes to it show up here.
		// getUpdateType, isHasUpdate and isAppUpdate all call size() on whatever list is stored.
		systemAppXmlInfos = systemAppXmlInfoList;
	}

	/**
	 * 添加应用对象
	 * 
	 * @param systemAppXmlInfo
	 */
	public void addSystemAppXmlInfoList(SystemAppXmlInfo systemAppXmlInfo) {
		// Appends to whatever list is currently stored, which may be one passed in through
		// setSystemAppXmlInfos.
		systemAppXmlInfos.add(systemAppXmlInfo);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes twenty values in a fixed order that readFromParcel reads back one for one. needReboot
	 * goes as an int, and the typed list goes last.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(phoneType);
		out.writeString(baseVersion);
		out.writeString(androidVersion);
		out.writeString(systemVersion);
		out.writeString(releaseType);
		out.writeString(versionId);
		out.writeString(romId);
		out.writeLong(timeStamp);
		out.writeString(updateInfoUrl);
		out.writeString(updateInfoText);
		out.writeString(downloadUrl);
		out.writeString(size);
		out.writeInt(splitNum);
		out.writeString(downloadMd5);
		out.writeString(cdn);
		out.writeString(ossDownloadUrl);
		out.writeString(error);
		out.writeString(fotaKeyName);
		out.writeInt(needReboot ? 1 : 0);
		out.writeTypedList(systemAppXmlInfos);
	}

	/**
	 * Reads in the same order as writeToParcel. One missing or swapped read shifts every later
	 * field onto the wrong value.
	 */
	public void readFromParcel(Parcel in) {
		phoneType = in.readString();
		baseVersion = in.readString();
		androidVersion = in.readString();
		systemVersion = in.readString();
		releaseType = in.readString();
		versionId = in.readString();
		romId = in.readString();
		timeStamp = in.readLong();
		updateInfoUrl = in.readString();
		updateInfoText = in.readString();
		downloadUrl = in.readString();
		size = in.readString();
		splitNum = in.readInt();
		downloadMd5 = in.readString();
		cdn = in.readString();
		ossDownloadUrl = in.readString();
		error = in.readString();
		fotaKeyName = in.readString();
		// Any stored int other than 1 reads back as false.
		needReboot = in.readInt() == 1;
		// Fills the list already held in systemAppXmlInfos, using SystemAppXmlInfo.CREATOR for
		// each element. A fresh instance from CREATOR starts with an empty ArrayList there.
		in.readTypedList(systemAppXmlInfos, SystemAppXmlInfo.CREATOR);
	}

	/**
	 * Builds through the no-argument constructor, so the field initializers run first, for example
	 * the empty list and the default fotaKeyName. readFromParcel then overwrites those values.
	 */
	public static final Parcelable.Creator<FotaRootXmlInfo> CREATOR = new Parcelable.Creator<FotaRootXmlInfo>() {
		public FotaRootXmlInfo createFromParcel(Parcel source) {
			FotaRootXmlInfo fotaRootXmlInfo = new FotaRootXmlInfo();
			fotaRootXmlInfo.readFromParcel(source);
			return fotaRootXmlInfo;
		}

		public FotaRootXmlInfo[] newArray(int size) {
			return new FotaRootXmlInfo[size];
		}
	};

}
