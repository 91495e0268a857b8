/*
 * Runs one HTTP call per request on a newly started thread. request wraps its arguments in a
 * Runnable that calls HttpManager.openUrl, passing the "pic" parameter value as a separate
 * argument. That Runnable then hands the response string, or the WeiboException, to the listener.
 */
package com.welnerel.common.oauthv2.net;

import com.welnerel.common.oauthv2.RequestListener;
import com.welnerel.common.oauthv2.dialog.WeiboException;

public final class HttpAsyncRunner {

	private HttpAsyncRunner() {
	}

	private static class AsyncRunner implements Runnable {

		private RequestListener listener;
		private String url;
		private Parameters params;
		private String httpMethod;

		public AsyncRunner(String url, Parameters params, String httpMethod, RequestListener callback) {
			this.url = url;
			this.params = params;
			this.httpMethod = httpMethod;
			this.listener = callback;
		}

		@Override
		public void run() {
			try {
				String resp = HttpManager.openUrl(url, httpMethod, params,
						params.getValue("pic"));
				// Both listener callbacks run on the worker thread, not on the thread that called
				// request.
				listener.onAPIComplete(resp);
			} catch (WeiboException e) {
				listener.onAPIError(e);
			}

		}
	}

	public static void request(String url, Parameters params, String httpMethod,
                               RequestListener callback) {
		Runnable runner = new AsyncRunner(url, params, httpMethod, callback);
		new Thread(runner).start();
	}

}
