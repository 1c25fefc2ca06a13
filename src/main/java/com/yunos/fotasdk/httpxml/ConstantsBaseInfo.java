/*
 * Holds the element names that UpdateXMLParser compares, case-sensitively, with node names in the
 * update XML, and each value is spelled exactly like its constant. It covers the root tag, the app
 * section tags with their Error and list wrappers and item tags, and the child tags of one item.
 */
package com.yunos.fotasdk.httpxml;

public class ConstantsBaseInfo {
	public static final String YunOS_Update = "YunOS_Update";

	/**
	 * parseAppInfo pairs UPDATE_Info, INSTALL_Info and DELETE_Info with UpdateItem, InstallItem
	 * and DeleteItem respectively.
	 */
	public static final String UPDATE_Info = "UPDATE_Info";

	public static final String INSTALL_Info = "INSTALL_Info";

	public static final String DELETE_Info = "DELETE_Info";

	public static final String PhoneType = "PhoneType";

	public static final String AliyunOSVersion = "AliyunOSVersion";

	public static final String BaseVersion = "BaseVersion";

	public static final String KernelVersion = "KernelVersion";

	public static final String SystemVersion = "SystemVersion";

	public static final String Error = "Error";

    public static final String list = "list";

	public static final String UpdateItem = "UpdateItem";

	public static final String InstallItem = "InstallItem";

	public static final String DeleteItem = "DeleteItem";

	/**
	 * Item child tags; VersionCode and AllowUninstall are converted to int and TimeStamp to long.
	 */
	public static final String Id = "Id";

	public static final String Name = "Name";

	public static final String PackageName = "PackageName";

	public static final String VersionCode = "VersionCode";

	public static final String Version = "Version";

	public static final String Size = "Size";

	public static final String TimeStamp = "TimeStamp";

	public static final String AliyunOSVersionDepend = "AliyunOSVersionDepend";

	public static final String ActionUser = "ActionUser";

	public static final String ActionMethod = "ActionMethod";

	public static final String UpdateInfoUrl = "UpdateInfoUrl";

	public static final String UpdateInfoText = "UpdateInfoText";

	public static final String DownloadUrl = "DownloadUrl";

	public static final String OssDownloadUrl = "OssDownloadUrl";

	public static final String AllowUninstall = "AllowUninstall";

}
