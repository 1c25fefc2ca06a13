/*
 * Sends one POST to an update server, with the given map as request headers, and returns the whole
 * response body as UTF-8 text. The timeouts come from HttpXmlParams. Any status other than 200
 * becomes an IOException, and the connection is disconnected on every path, whether the call
 * succeeds or fails.
 */
package com.yunos.fotasdk.httpxml;

import com.yunos.fotasdk.model.HttpXmlParams;
import com.yunos.fotasdk.util.FotaConstants;
import com.yunos.fotasdk.util.UpdateLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 向更新服务器POST请求，请求参数放在请求头中，返回服务器的xml文本
 */
public class HttpService {

	/**
	 * xmlParams must not be null, because its timeouts are read first. params may be null, and
	 * then no headers are added.
	 */
	public String doPost(String urlStr, Map<String, String> params,
			HttpXmlParams xmlParams) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(urlStr)
				.openConnection();
		try {
			connection.setConnectTimeout(xmlParams.getConnectTimeout());
			connection.setReadTimeout(xmlParams.getReadTimeout());
			connection.setRequestMethod("POST");
			connection.setUseCaches(false);
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					connection.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}
			// getResponseCode is what sends the request, so every setRequestProperty call has to
			// come before it.
			int responseCode = connection.getResponseCode();
			UpdateLog.d("HttpService doPost responseCode:" + responseCode);
			// The exception message ends with the code, for example "...error:404".
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new IOException("HttpService doPost responseCode error:" + responseCode);
			}
			InputStream input = connection.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[FotaConstants.BUFFER_SIZE];
				int len;
				while ((len = input.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				// The body is buffered in full before it is decoded, so a multi-byte UTF-8
				// character split across two reads still decodes correctly.
				return out.toString("UTF-8");
			} finally {
				input.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
