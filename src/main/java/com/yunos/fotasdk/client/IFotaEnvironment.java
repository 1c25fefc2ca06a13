package com.yunos.fotasdk.client;

import java.io.File;

/**
 * SDK升级api接口，提供升级所需的开发Fota业务代码的environment和存储信息接口(验证文件完整性、存储路径、检查空间大小)。
 * 
 * 依赖SDK升级强相关的，如签名验证、目录选择、空间验证等。公共工具类函数，可以从SDK中引用，实现见FotaUtils
 * 
 *
 */

public interface IFotaEnvironment {
	
	/**
	 * 镜像文件完整性校验函数
	 * 
	 * @param upgradeFile
	 */
	public boolean verifyPackage(File upgradeFile);
	
	/**
	 * 根据FotaKeyName返回指定Fota组件升级的包保存的路径
	 * @param fotaKeyName
	 * @return 升级包保存的路径
	 */
	public String getFileDownloadDir(String fotaKeyName);


	/**
	 * 
	 * 检测下载目录空间是否可以满足
	 * 
	 * @param needDownloadSize
	 *            要下载的数据大小
	 * @return true 空间可以满足，false 空间不足
	 */
	public boolean isDownloadDirEnough(long needDownloadSize);
}
