/*
 * Describes one app in an update list: identity, version, size, download URLs, action fields and
 * an uninstall flag. Every field has a plain getter and setter, and only operType has a default.
 * The class is a Parcelable, so FotaRootXmlInfo can write a list of these with writeTypedList and
 * rebuild it through CREATOR. writeToParcel and readFromParcel handle the sixteen fields in the
 * same fixed order.
 */
package com.yunos.fotasdk.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SystemAppXmlInfo implements Parcelable {

	private String id;
	private String name;
	private String packageName;
	/**
	 * Kept as an int, separate from the version string below, and the two are never checked
	 * against each other.
	 */
	private int versionCode;
	private String version;
	/**
	 * Kept as text and never parsed here.
	 */
	private String size;
	private long timeStamp;
	private String aliyunOSVersionDepend;
	private String actionUser;
	private String actionMethod;
	private String updateInfoUrl;
	private String updateInfoText;
	private String downloadUrl;
	private String ossDownloadUrl;
	/**
	 * Stored and parcelled as a raw int, with no fixed range enforced.
	 */
	private int allowUninstall;
	/**
	 * Defaults to "UpdateItem" on a new instance. When the object is rebuilt from a parcel, the
	 * value read last replaces it, even if that value is null.
	 */
	private String operType = "UpdateItem";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getAliyunOSVersionDepend() {
		return aliyunOSVersionDepend;
	}

	public void setAliyunOSVersionDepend(String aliyunOSVersionDepend) {
		this.aliyunOSVersionDepend = aliyunOSVersionDepend;
	}

	public String getActionUser() {
		return actionUser;
	}

	public void setActionUser(String actionUser) {
		this.actionUser = actionUser;
	}

	public String getActionMethod() {
		return actionMethod;
	}

	public void setActionMethod(String actionMethod) {
		this.actionMethod = actionMethod;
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

	public String getOssDownloadUrl() {
		return ossDownloadUrl;
	}

	public void setOssDownloadUrl(String ossDownloadUrl) {
		this.ossDownloadUrl = ossDownloadUrl;
	}

	public int getAllowUninstall() {
		return allowUninstall;
	}

	public void setAllowUninstall(int allowUninstall) {
		this.allowUninstall = allowUninstall;
	}

	public String getOperType() {
		return operType;
	}

	public void setOperType(String operType) {
		this.operType = operType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the sixteen fields in declaration order, with versionCode and allowUninstall as ints
	 * and timeStamp as a long. readFromParcel must read them back in exactly this order.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeString(name);
		out.writeString(packageName);
		out.writeInt(versionCode);
		out.writeString(version);
		out.writeString(size);
		out.writeLong(timeStamp);
		out.writeString(aliyunOSVersionDepend);
		out.writeString(actionUser);
		out.writeString(actionMethod);
		out.writeString(updateInfoUrl);
		out.writeString(updateInfoText);
		out.writeString(downloadUrl);
		out.writeString(ossDownloadUrl);
		out.writeInt(allowUninstall);
		out.writeString(operType);
	}

	/**
	 * Reads the sixteen fields in the order writeToParcel wrote them. When FotaRootXmlInfo reads
	 * its typed list, each element comes through here, so a mismatch would corrupt every app entry
	 * after the first wrong field.
	 */
	public void readFromParcel(Parcel in) {
		id = in.readString();
		name = in.readString();
		packageName = in.readString();
		versionCode = in.readInt();
		version = in.readString();
		size = in.readString();
		timeStamp = in.readLong();
		aliyunOSVersionDepend = in.readString();
		actionUser = in.readString();
		actionMethod = in.readString();
		updateInfoUrl = in.readString();
		updateInfoText = in.readString();
		downloadUrl = in.readString();
		ossDownloadUrl = in.readString();
		allowUninstall = in.readInt();
		operType = in.readString();
	}

	/**
	 * Creates an instance with the no-argument constructor and then fills every field from the
	 * parcel, so the operType default does not survive a read.
	 */
	public static final Parcelable.Creator<SystemAppXmlInfo> CREATOR = new Parcelable.Creator<SystemAppXmlInfo>() {
		public SystemAppXmlInfo createFromParcel(Parcel source) {
			SystemAppXmlInfo appInfo = new SystemAppXmlInfo();
			appInfo.readFromParcel(source);
			return appInfo;
		}

		// Returns an array of the requested length whose slots are all null.
		public SystemAppXmlInfo[] newArray(int size) {
			return new SystemAppXmlInfo[size];
		}
	};
}
