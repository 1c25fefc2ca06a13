package com.yunos.fotasdk.api;

import com.yunos.fotasdk.model.FotaRootXmlInfo;

import java.util.Map;

/**
 * 
 * 解析xml类接口定义
 *
 */
public interface IOsUpdateXmlService {

	/**
	 * 从远程服务器根据Url请求参数，获取xml内容
	 * @param url 请求远程服务器的url地址
	 * @param heads 请求参数的头部
	 * @return xml内容
	 * @throws Exception 操作异常
	 */
	public String getXmlFromRemote(String url,Map<String , String> heads) throws Exception;
	
	/**
	 * 解析XML内容成userupdate XML实体
	 * @param xml 远程服务器返回的xml内容
	 * @return userupdate xml实体
	 */
	public FotaRootXmlInfo getUpdateInfoFromXml(String xml);
	
	/**
	 * 获取远程服务器userupdate xml实体,先通过getXmlFromRemote再getUpdateInfoFromXml
	 * @param url xml的远程Url。
	 * @param heads 请求参数的头部
	 * @throws Exception 操作异常
	 */
	public FotaRootXmlInfo getUpdateInfoFromRemote(String url, Map<String, String> heads) throws Exception;
	
}
