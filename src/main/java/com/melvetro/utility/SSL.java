package com.melvetro.utility;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Gives the HTTP client that Util.httpsPost sends the cloud requests with. It takes http and
 * https URLs; https is checked against the platform's trusted certificates.
 */
public class SSL {

	/**
	 * @param timeout connect and read timeout, in milliseconds
	 */
	public static HttpClient getHttpClient(int timeout) {
		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(timeout)
				.setConnectionRequestTimeout(timeout)
				.setSocketTimeout(timeout)
				.build();
		return HttpClientBuilder.create().setDefaultRequestConfig(config).build();
	}
}
