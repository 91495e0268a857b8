/*
 * Holds process-wide state: a static instance set in onCreate, two SQLite databases, the current
 * user kept by id in the "user" preferences, and a request queue. getHttpSources builds an Apache
 * request and request queues it on one background thread. That thread answers a GET from an
 * earlier recorded file, or runs execute, which returns JSON as a JSONObject and saves other
 * successful bodies as recorded files. Goods classes lock on this object around the goods
 * database, the same monitor that the synchronized user methods use.
 */
package com.welnerel.paimai.app;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.welnerel.base.WelnerelApplication;
import com.welnerel.paimai.R;
import com.welnerel.paimai.infor.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app: its goods database, the signed-in user and the HTTP requests that every screen makes.
 */
public class PaiMaiApplication extends WelnerelApplication {
	private static final String TAG = "PaiMaiApplication";
	private static final Charset UTF_8 = Charset.forName("UTF-8");
	/**
	 * Set in onCreate and null before the application object is created.
	 */
	private static PaiMaiApplication instance;
	/** Requests run one after another, so their answers come in the order they were asked. */
	private final ExecutorService requests = Executors.newSingleThreadExecutor();
	private SQLiteDatabase goodsDatabase;
	/**
	 * Maps request URLs to downloaded files; it is guarded by its own monitor, not the
	 * application's.
	 */
	private SQLiteDatabase httpDatabase;
	private User user;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// getWritableDatabase opens or creates each database here on the main thread, so later
		// calls get an open handle.
		goodsDatabase = new GoodsDatabaseHelper(this).getWritableDatabase();
		httpDatabase = new HttpDatabaseHelper(this).getWritableDatabase();
	}

	static PaiMaiApplication getInstance() {
		return instance;
	}

	public SQLiteDatabase getGoodsDatabase() {
		return goodsDatabase;
	}

	/**
	 * The signed-in user, or a user with id -1 when nobody is signed in.
	 */
	public synchronized User getCurrentUser() {
		if (user == null) {
			// The result is not assigned, so the field returned below is filled only through
			// setUser, which the comment there says User's constructor calls. setUser locks the
			// same object, which this thread already holds.
			new User(this, getSharedPreferences("user", MODE_PRIVATE).getLong("id", -1));
		}
		return user;
	}

	/**
	 * Called by User's constructor: the new user becomes the current one, and is remembered when
	 * it is a real one.
	 */
	public synchronized void setUser(User user) {
		this.user = user;
		// A guest with id -1 becomes current without replacing the stored id.
		if (user.getId() != -1) {
			getSharedPreferences("user", MODE_PRIVATE).edit().putLong("id", user.getId()).commit();
		}
	}

	public synchronized void logout() {
		// commit writes synchronously, so the id is gone before user is cleared; the next
		// getCurrentUser then starts from id -1.
		getSharedPreferences("user", MODE_PRIVATE).edit().remove("id").commit();
		user = null;
	}

	/**
	 * The splash picture as a file, written once.
	 */
	public File getLoddingPic() {
		File file = new File(getFilesDir(), "lodding.png");
		// Copied only when absent; later calls return the same file without reading the resource.
		if (!file.exists()) {
			try {
				InputStream in = getResources().openRawResource(R.drawable.lodding);
				OutputStream out = new FileOutputStream(file);
				// With no callback, copy never unboxes the null status.
				copy(in, out, null, null, null);
				in.close();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}

	/**
	 * Requests url on a background thread: method 0 GET, 1 POST (params as a form), 2 PUT (the
	 * same), 3 DELETE. A JSON answer reaches onCompleted as a JSONObject, any other successful
	 * answer as a File recorded by its URL; a recorded file that still exists is reused.
	 */
	public void getHttpSources(String url, List<NameValuePair> params, HttpCallback callback,
			Object extra, int method) {
		HttpUriRequest request;
		// Any code other than 1, 2 or 3 falls back to GET.
		switch (method) {
		case 1:
			request = new HttpPost(url);
			break;
		case 2:
			request = new HttpPut(url);
			break;
		case 3:
			request = new HttpDelete(url);
			break;
		default:
			request = new HttpGet(url);
			break;
		}
		// Only POST and PUT carry an entity; params given with GET or DELETE are dropped, not
		// appended to the URL.
		if (params != null && request instanceof HttpEntityEnclosingRequestBase) {
			((HttpEntityEnclosingRequestBase) request).setEntity(new UrlEncodedFormEntity(params, UTF_8));
		}
		request(request, callback, extra);
	}

	void request(final HttpUriRequest request, final HttpCallback callback, final Object extra) {
		requests.execute(new Runnable() {
			@Override
			public void run() {
				// Its return value is ignored; the request always goes ahead.
				callback.onPreConnection(request, getHttpClient(), extra);
				Object result;
				try {
					// Only GETs look for a recorded file; a hit skips the network, and onTransport
					// is not called.
					File file = request instanceof HttpGet ? recordedFile(request.getURI().toString()) : null;
					result = file != null ? file : execute(request, callback, extra);
				} catch (Exception e) {
					// abort releases the connection of a request that failed midway.
					request.abort();
					callback.onException(request, e, extra);
					return;
				}
				// This call is outside the try, so an exception thrown by onCompleted does not
				// reach onException.
				callback.onCompleted(request, result, extra);
			}
		});
	}

	private Object execute(HttpUriRequest request, HttpCallback callback, Object extra)
			throws IOException, JSONException {
		HttpResponse response = getHttpClient().execute(request);
		int status = response.getStatusLine().getStatusCode();
		HttpEntity entity = response.getEntity();
		Header type = response.getFirstHeader("Content-Type");
		// Checked before the status, so a JSON body sent with a 4xx or 5xx status still reaches
		// onCompleted as a JSONObject. Because contains is used, a type such as "application/json;
		// charset=utf-8" also matches.
		if (type != null && type.getValue().contains("json")) {
			return new JSONObject(EntityUtils.toString(entity, UTF_8));
		}
		if (status / 100 != 2) {
			// Consuming the entity frees the connection before the failure is thrown.
			EntityUtils.consume(entity);
			throw new IOException(request.getURI() + ": HTTP " + status);
		}
		// The name is the current milliseconds, an underscore, the thread id and the path's
		// extension, e.g. "<millis>_12.png" for "/img/a.png".
		File file = new File(getDir("http", MODE_PRIVATE), System.currentTimeMillis() + "_"
				+ Thread.currentThread().getId() + extension(request.getURI().getPath()));
		OutputStream out = new FileOutputStream(file);
		try {
			if (entity != null) {
				InputStream in = entity.getContent();
				// copy reports the running byte total and this status to onTransport after every
				// chunk.
				copy(in, out, callback, extra, status);
				in.close();
			}
		} finally {
			out.close();
		}
		ContentValues values = new ContentValues();
		values.put(HttpDatabaseHelper.httpResources.Http_url, request.getURI().toString());
		values.put(HttpDatabaseHelper.httpResources.File_path, file.getAbsolutePath());
		values.put(HttpDatabaseHelper.httpResources.Timestamp, System.currentTimeMillis());
		// The http database is locked on itself, so recordedFile never reads while a row is being
		// inserted.
		synchronized (httpDatabase) {
			httpDatabase.insert(HttpDatabaseHelper.httpResources.Table_name, null, values);
		}
		Log.i(TAG, request.getURI() + " -> " + file);
		return file;
	}

	private File recordedFile(String url) {
		synchronized (httpDatabase) {
			// ID DESC puts the newest record for the URL first.
			Cursor cursor = httpDatabase.query(HttpDatabaseHelper.httpResources.Table_name,
					new String[] { HttpDatabaseHelper.httpResources.File_path },
					HttpDatabaseHelper.httpResources.Http_url + "=?", new String[] { url }, null,
					null, HttpDatabaseHelper.httpResources.ID + " DESC");
			try {
				while (cursor.moveToNext()) {
					File file = new File(cursor.getString(0));
					// Records whose files were deleted are skipped in favour of older ones; when
					// none remain, the result is null.
					if (file.exists()) {
						return file;
					}
				}
			} finally {
				cursor.close();
			}
		}
		return null;
	}

	private static String extension(String path) {
		int dot = path.lastIndexOf('.');
		// Only a dot after the last '/' counts: "/img/a.png" gives ".png", but "/v1.2/list" gives
		// "" because its dot lies before the slash.
		return dot > path.lastIndexOf('/') ? path.substring(dot) : "";
	}

	private static void copy(InputStream in, OutputStream out, HttpCallback callback,
			Object extra, Integer status) throws IOException {
		byte[] buffer = new byte[8192];
		long total = 0;
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
			total += read;
			// status is unboxed only here, so callers without a callback may pass null. The total
			// is cumulative: chunks of 8192 and 100 bytes report 8192, then 8292.
			if (callback != null) {
				callback.onTransport(total, status, extra);
			}
		}
	}
}
