/*
 * Fetches update XML by HTTP POST through HttpService and either returns it raw or parses it into
 * a FotaRootXmlInfo with UpdateXMLParser. XML the caller already holds can also be parsed
 * directly, and every request carries the HttpXmlParams set at construction.
 */
package com.yunos.fotasdk.httpxml;

import com.yunos.fotasdk.api.IOsUpdateXmlService;
import com.yunos.fotasdk.model.FotaRootXmlInfo;
import com.yunos.fotasdk.model.HttpXmlParams;

import java.util.Map;

public class OsUpdateXmlService implements IOsUpdateXmlService {
	private HttpService httpService = null;
	private IUpdateParser parser = null;
	private HttpXmlParams xmlParams;

	public OsUpdateXmlService() {
		httpService = new HttpService();
		parser = new UpdateXMLParser();
		xmlParams = new HttpXmlParams();
	}

	public OsUpdateXmlService(HttpXmlParams tmpXmlParams) {
		httpService = new HttpService();
		parser = new UpdateXMLParser();
		// Null falls back to default params, so doPost never gets null from this class.
		if(tmpXmlParams == null){
			tmpXmlParams = new HttpXmlParams();
		}
		xmlParams = tmpXmlParams;
	}

	@Override
	public FotaRootXmlInfo getUpdateInfoFromRemote(String urlStr,
			Map<String, String> params) throws Exception {
		// Exceptions from doPost reach the caller, while malformed XML is logged by the parser
		// rather than thrown.
		String result = httpService.doPost(urlStr, params, xmlParams);
		return parser.parse(result);
	}

	@Override
	public String getXmlFromRemote(String urlStr, Map<String, String> params)
			throws Exception {
		return httpService.doPost(urlStr, params, xmlParams);
	}

	@Override
	public FotaRootXmlInfo getUpdateInfoFromXml(String xmlResult) {
		return parser.parse(xmlResult);
	}
}
