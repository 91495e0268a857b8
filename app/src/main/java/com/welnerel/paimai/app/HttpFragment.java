/*
 * Gives screens a fragment-scoped entry to the application's request queue. Both methods hand the
 * request to PaiMaiApplication, which runs it on its single background thread and reports to the
 * HttpCallback there. The handler is bound to the main looper so callbacks can post UI work back.
 */
package com.welnerel.paimai.app;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * A fragment without a view, found by the tag "http", through which a screen makes its requests.
 * The callbacks come on a background thread; getHandler() posts back to the main thread.
 */
public class HttpFragment extends Fragment {
	/**
	 * Built on the main looper, not the current thread's, so it posts to the UI thread whichever
	 * thread creates the fragment.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public void getHttpResource(String url, List<NameValuePair> params,
			HttpCallback callback, Object extra, int method) {
		// Passed through unchanged, so the method codes are those of getHttpSources.
		PaiMaiApplication.getInstance().getHttpSources(url, params, callback, extra, method);
	}

	/**
	 * A multipart POST of the params and, when file is not null, the file under the given name.
	 */
	public void upLoadFile(String url, List<NameValuePair> params, File file,
			String name, HttpCallback callback, Object extra) {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		ContentType text = ContentType.create("text/plain", Charset.forName("UTF-8"));
		if (params != null) {
			for (NameValuePair pair : params) {
				// Each text part is labelled text/plain in UTF-8 so non-ASCII values keep their
				// characters.
				builder.addTextBody(pair.getName(), pair.getValue(), text);
			}
		}
		if (file != null) {
			builder.addBinaryBody(name, file);
		}
		// Going straight to request skips getHttpSources; as a POST it never takes the
		// recorded-file shortcut, which only GETs use.
		HttpPost post = new HttpPost(url);
		post.setEntity(builder.build());
		PaiMaiApplication.getInstance().request(post, callback, extra);
	}

	public Handler getHandler() {
		return handler;
	}
}
