/*
 * Shares setup and helpers for the app's Robolectric tests. Before each test the server data file
 * named by the stubs.data property is reset from a copy and INTERNET is granted; after it, the
 * application's request executor is shut down and drained. Helpers edit and read that data file,
 * fail chosen requests by wrapping the application's HTTP client, and advance the main looper
 * until a condition holds.
 */
package com.welnerel.paimai;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welnerel.paimai.app.PaiMaiApplication;
import com.welnerel.paimai.main.MainActivity;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Base of the app's tests: each starts from the stand-in server's original data, and waits for the
 * app's background requests by running the main looper until a condition holds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static final File DATA = new File(System.getProperty("stubs.data"));

	@Before
	public void resetServerData() throws Exception {
		// granted at install, like every normal permission
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		// Overwrites whatever an earlier test appended, so each test starts from the same data.
		Files.copy(Paths.get("../stubs/data.properties"), DATA.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Lets the app's queued requests end, so that they don't reach the next test's data. */
	@After
	public void endRequests() throws Exception {
		ExecutorService requests = ReflectionHelpers.getField(app(), "requests");
		// shutdown lets queued requests finish but takes no new ones; the wait is capped at 20
		// seconds.
		requests.shutdown();
		requests.awaitTermination(20, TimeUnit.SECONDS);
	}

	/** Waits until the requests the app has asked so far are answered. */
	protected static void requestsDone() throws Exception {
		ExecutorService requests = ReflectionHelpers.getField(app(), "requests");
		// Blocks until an empty task, queued after every request asked so far, has run; requests
		// submitted later are not covered.
		requests.submit(() -> { }).get();
	}

	/** From now on the device's connection drops for each request whose URL holds the text. */
	protected static void connectionFailsFor(final String text) {
		final HttpClient client = ReflectionHelpers.getField(app(), "httpClient");
		// Wraps the current client, so each call adds another filter on top of earlier ones; args
		// is null for methods without parameters.
		ReflectionHelpers.setField(app(), "httpClient", Proxy.newProxyInstance(HttpClient.class.getClassLoader(),
				new Class<?>[] { HttpClient.class }, (proxy, method, args) -> {
					if (args != null && args[0] instanceof HttpUriRequest && ((HttpUriRequest) args[0]).getURI().toString().contains(text)) {
						throw new IOException("connection lost");
					}
					try {
						return method.invoke(client, args);
					} catch (InvocationTargetException e) {
						// Rethrows the wrapped client's own exception instead of
						// InvocationTargetException, so the app sees the same error as without the
						// proxy.
						throw e.getCause();
					}
				}));
	}

	/** Changes the server's data as the shop's staff or a buyer would. */
	protected static void setServerData(String key, String value) throws Exception {
		// Appending works as an update: when the file is loaded, a later line for a key replaces
		// an earlier one. The leading newline keeps the entry on its own line even if the file
		// lacks a final one.
		Files.write(DATA.toPath(), ("\n" + key + "=" + value + "\n").getBytes(StandardCharsets.UTF_8),
				java.nio.file.StandardOpenOption.APPEND);
	}

	/** The shop's message 3 to the seller star about one of its goods, as the shop sends it. */
	protected static void goodsMessage(int item, String content, String sendAt) throws Exception {
		setServerData("message.3.seller", "1");
		setServerData("message.3.type", "2");
		setServerData("message.3.item", String.valueOf(item));
		setServerData("message.3.content", content);
		setServerData("message.3.send_at", sendAt);
	}

	/** A value of the server's data, "" when it has none. */
	protected static String server(String key) throws Exception {
		Properties data = new Properties();
		// The file is read afresh on every call, so values appended since are seen.
		try (java.io.Reader in = Files.newBufferedReader(DATA.toPath(), StandardCharsets.UTF_8)) {
			data.load(in);
		}
		return data.getProperty(key, "");
	}

	/** Starts the activity that the given one started last, as Android would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T follow(Activity from) throws Exception {
		// Waits first because the start may come from a posted task or a finished request.
		waitFor("an activity started by " + from, () -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup takes the activity through create, start and resume, as a launch would.
		return (T) Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Signs in with QQ as the seller "star" and opens the main screen that sign-in leads to. */
	protected static MainActivity signedIn() throws Exception {
		return follow(LoginTest.platformSignIn(R.id.qq_login));
	}

	protected static PaiMaiApplication app() {
		return (PaiMaiApplication) RuntimeEnvironment.getApplication();
	}

	/** Clicks a field and gives back the answer of the activity it started, as that activity would. */
	protected static void answer(Activity activity, View field, Intent result) {
		field.performClick();
		// The click must start an activity for result, or this lookup has nothing to read.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
		// Idling runs what the result handler posted, so the test sees its effect.
		shadowOf(activity.getMainLooper()).idle();
	}

	/** A text of the row that the list's adapter makes for the position. */
	protected static String rowText(ListView list, int position, int id) {
		// A fresh row with no view to reuse, built straight from the adapter, so the list need not
		// be laid out.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** A JPEG file of one colour, as a gallery would give it. */
	protected static File jpeg(int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		File file = File.createTempFile("gallery", ".jpg");
		FileOutputStream out = new FileOutputStream(file);
		// jpeg(40, 40) gives a 40 by 40 blue picture at quality 90 in a temporary file.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/** Runs the main looper, its clock going on 50 ms a turn, until the condition holds. */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// The deadline is in real time: every turn sleeps at least 20 ms, so it allows at most
		// about 1000 turns, or some 50 seconds of looper clock.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			// The real pause gives background request threads time to answer between turns.
			Thread.sleep(20);
		}
	}
}
