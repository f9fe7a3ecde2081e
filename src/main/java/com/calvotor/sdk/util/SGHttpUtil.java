package com.calvotor.sdk.util;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * One HTTP client shared by every request of the SDK, safe to call from many threads at once.
 */
public final class SGHttpUtil {

	private static final CloseableHttpClient CLIENT = HttpClients.custom()
			.setConnectionManager(new PoolingHttpClientConnectionManager()).useSystemProperties().build();

	/**
	 * Executes the request and returns its response with the body read into memory, so the
	 * connection goes back to the pool whether or not the caller reads the body.
	 */
	public static HttpResponse execute(final HttpRequestBase request) throws IOException {
		final CloseableHttpResponse response = CLIENT.execute(request);
		try {
			if (response.getEntity() != null) {
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
			}
		} finally {
			response.close();
		}
		return response;
	}
}
