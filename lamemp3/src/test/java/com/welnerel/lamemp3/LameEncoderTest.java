/*
 * Tests LameEncoder with a tone that Recording feeds to the microphone before each test. It checks
 * the messages the encoder sends to a handler, the MP3 it writes and how the recorder ends. The
 * handler keeps a copy of every message in messages and notes the file's length when COMPLETED is
 * sent; count() tallies the kept messages by what. The encoder in use is kept in encoder so the
 * @After step can release it.
 */
package com.welnerel.lamemp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LameEncoderTest {
	private LameEncoder encoder;

	@Before
	public void microphone() {
		Recording.feedTone();
	}

	@After
	public void release() {
		if (encoder != null) {
			encoder.release();
		}
	}

	private final List<Message> messages = new ArrayList<Message>();
	/**
	 * A one-element array so the anonymous handler can write to it; it holds -1 until COMPLETED is
	 * sent.
	 */
	private final long[] lengthAtCompleted = { -1 };

	/** Keeps the messages, and the file's length when the encoder sends COMPLETED. */
	private Handler handler(final File file) {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				if (msg.what == LameEncoder.HANDLER_RECORD_COMPLETED) {
					lengthAtCompleted[0] = file.length();
				}
				return super.sendMessageAtTime(msg, uptimeMillis);
			}

			@Override
			public void handleMessage(Message msg) {
				// A copy is kept because the looper recycles the message once handleMessage
				// returns.
				messages.add(Message.obtain(msg));
			}
		};
	}

	@Test
	public void recordsTheToneAsMp3WithVolumeAndStateMessages() throws Exception {
		File file = File.createTempFile("tone", ".mp3");
		Handler handler = handler(file);
		encoder = LameEncoder.getInstance(8000, 8000, 8, 7);
		encoder.setOutVolume(true);
		encoder.setHandler(handler);
		encoder.setFile(file);
		encoder.startRecord();
		// At 8000 samples per second, 16000 samples are two seconds.
		Recording.waitFor("two seconds of sound", () -> Recording.samples.get() >= 16000);
		encoder.stopRecord();
		Recording.waitFor("the end of the recording", () -> count(LameEncoder.HANDLER_RECORD_COMPLETED) == 1);
		// Gives any message sent after COMPLETED time to arrive before the list is checked.
		Thread.sleep(300);

		assertEquals("the file is whole when COMPLETED is sent", file.length(), lengthAtCompleted[0]);
		assertEquals(LameEncoder.HANDLER_RECORD_START, messages.get(0).what);
		// each read's mean square, 12000² / 2 less the rounding to samples, / 10000 = 7199, halved
		int volumes = 0;
		for (Message message : messages) {
			if (message.what == LameEncoder.HANDLER_VOLUME) {
				assertEquals(3599, message.arg1);
				volumes++;
			}
		}
		assertTrue("volume of the tone reported", volumes > 0);
		double seconds = Recording.mp3Seconds(file);
		// The MP3's length must be within 0.3 s of the samples read divided by 8000; for example,
		// 16000 samples give 2.0 s.
		double recorded = Recording.samples.get() / 8000.0;
		assertTrue("MP3 of " + seconds + " s for " + recorded + " s recorded",
				Math.abs(seconds - recorded) < 0.3);
	}

	@Test
	public void secondStartEndsTheFirstAndAFileThatCannotBeOpenedStopsTheRecorder() throws Exception {
		File file = File.createTempFile("twice", ".mp3");
		encoder = LameEncoder.getInstance(8000, 8000, 8, 7);
		encoder.setHandler(handler(file));
		encoder.setFile(file);
		encoder.startRecord();
		// A second start before any stop ends the first recording, so one stop leads to two
		// COMPLETED messages.
		encoder.startRecord();
		encoder.stopRecord();
		Recording.waitFor("both recordings to end", () -> count(LameEncoder.HANDLER_RECORD_COMPLETED) == 2);

		// a folder can't be opened as the output file
		encoder.setFile(file.getParentFile());
		encoder.startRecord();
		Recording.waitFor("the failure", () -> count(LameEncoder.HANDLER_OUTPUTSTREAM_EXCEPTION) == 1);
		// After the output stream error, the static AudioRecord the encoder uses must be stopped.
		AudioRecord record = ReflectionHelpers.getStaticField(LameEncoder.class, "record");
		assertEquals(AudioRecord.RECORDSTATE_STOPPED, record.getRecordingState());
	}

	@Test
	public void demoRecordsTestMp3WhileTheButtonIsHeld() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		View button = activity.findViewById(R.id.button);
		File file = new File(Environment.getExternalStorageDirectory(), "test.mp3");
		// Holding the demo's button records to test.mp3 in external storage; releasing it ends the
		// recording.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		Recording.waitFor("a second of sound", () -> Recording.samples.get() >= 8000);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
		// After the release and an idle, the sample count is read, then compared again 200 ms
		// later; equal counts show the microphone is no longer read.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		long held = Recording.samples.get();
		Thread.sleep(200);
		// Assigned so that the @After step releases the encoder.
		encoder = LameEncoder.getInstance(8000, 8000, 8, 7);

		assertEquals("no more sound read after release", held, Recording.samples.get());
		double seconds = Recording.mp3Seconds(file);
		System.out.println("demo " + activity.getClass().getName() + " recorded " + file + ": " + seconds + " s of MP3");
		assertTrue("test.mp3 holds what was recorded", Math.abs(seconds - held / 8000.0) < 0.3);
	}

	private int count(int what) {
		int count = 0;
		for (Message message : messages) {
			if (message.what == what) {
				count++;
			}
		}
		return count;
	}
}
