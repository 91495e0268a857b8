/*
 * Callback contract for an HTTP request's stages: before connecting, on completion, on exception
 * and on transfer progress, each with a caller-supplied extra.
 */
package com.welnerel.paimai.app;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

public interface HttpCallback {
	boolean onCompleted(HttpUriRequest uriRequest, Object httpResponse,
			Object extra);

	boolean onException(HttpUriRequest uriRequest, Exception e, Object extra);

	boolean onTransport(long trafficData, int status, Object extra);

	boolean onPreConnection(HttpUriRequest uriRequest, HttpClient httpClient, Object extra);
}
