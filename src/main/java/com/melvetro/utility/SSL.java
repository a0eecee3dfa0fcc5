package com.melvetro.utility;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;

/**
 * Gives the HTTP client that Util.httpsPost sends the cloud requests with, for http and https
 * URLs.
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
		return HttpClientBuilder.create()
				.setSSLSocketFactory(new HttpsSocketFactory())
				.setDefaultRequestConfig(config)
				.build();
	}

	/**
	 * TLS over the platform's default SSLSocketFactory, which checks the certificate, with the
	 * host name checked by the platform too. httpclient's own SSLConnectionSocketFactory can't be
	 * used: it needs hostname verifier classes that Android's framework holds, under the same
	 * names, in an older form.
	 */
	private static class HttpsSocketFactory implements LayeredConnectionSocketFactory {

		@Override
		public Socket createSocket(HttpContext context) {
			return new Socket();
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpContext context) throws IOException {
			Socket plain = (socket != null)? socket : createSocket(context);
			if (localAddress != null)
				plain.bind(localAddress);
			plain.connect(remoteAddress, connectTimeout);
			return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
			SSLParameters parameters = ssl.getSSLParameters();
			parameters.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(parameters);
			ssl.startHandshake();
			return ssl;
		}
	}
}
