/*
 * Holds the element names parseFota reads from the system image block of the update XML, compared
 * case-sensitively with node names. FOTA_Info is located at any depth below the root, FOTA_Image
 * at any depth below it, and the remaining tags name FOTA_Image's direct children.
 */
package com.yunos.fotasdk.httpxml;

public class ConstantsFotaInfo {
	public static final String FOTA_Info = "FOTA_Info";

	public static final String FOTA_Image = "FOTA_Image";

	public static final String PhoneType = "PhoneType";

	public static final String BaseVersion = "BaseVersion";

	public static final String AndroidVersion = "AndroidVersion";

	public static final String SystemVersion = "SystemVersion";

	public static final String ReleaseType = "ReleaseType";

	public static final String VersionId = "VersionId";

	public static final String RomId = "RomId";

	public static final String TimeStamp = "TimeStamp";

	public static final String UpdateInfoUrl = "UpdateInfoUrl";

	public static final String UpdateInfoText = "UpdateInfoText";

	public static final String DownloadUrl = "DownloadUrl";

	public static final String OssDownloadUrl = "OssDownloadUrl";

	public static final String Size = "Size";

	public static final String SplitNum = "SplitNum";

	public static final String DownloadMd5 = "DownloadMd5";

	public static final String Cdn = "Cdn";

	/**
	 * Only the exact text NoError here lets parseFota copy the other fields.
	 */
	public static final String Error = "Error";
}
