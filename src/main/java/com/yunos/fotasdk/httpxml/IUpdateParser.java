/*
 * Contract for turning an XML response string into a FotaRootXmlInfo.
 */
package com.yunos.fotasdk.httpxml;

import com.yunos.fotasdk.model.FotaRootXmlInfo;

public interface IUpdateParser {

	public FotaRootXmlInfo parse(String xml);

}
