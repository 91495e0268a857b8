package com.welnerel.lamemp3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Test helpers: a microphone that gives a 440 Hz tone, and a reader of MP3 frame headers.
 */
class Recording {
	static final AtomicLong samples = new AtomicLong();

	/** Every AudioRecord reads a loud tone; samples counts what it gave. */
	static void feedTone() {
		samples.set(0);
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
				long start = samples.getAndAdd(size);
				for (int i = 0; i < size; i++) {
					audio[offset + i] = (short) (12000 * Math.sin(2 * Math.PI * 440 * (start + i) / 8000));
				}
				return size;
			}
		});
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Seconds of sound in an MPEG-2/2.5 layer III file, walking its frame headers; -1 when a
	 * frame header is missing.
	 */
	static double mp3Seconds(File file) throws Exception {
		byte[] data = Files.readAllBytes(file.toPath());
		int[] kbps = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 };
		int pos = 0, frames = 0, rate = 0;
		while (pos + 4 <= data.length) {
			if ((data[pos] & 0xff) != 0xff || (data[pos + 1] & 0xe0) != 0xe0) {
				return -1;
			}
			boolean mpeg25 = (data[pos + 1] & 0x18) == 0;
			int index = (data[pos + 2] >> 2) & 3;
			rate = (mpeg25 ? new int[] { 11025, 12000, 8000 } : new int[] { 22050, 24000, 16000 })[index];
			int padding = (data[pos + 2] >> 1) & 1;
			pos += 72000 * kbps[(data[pos + 2] >> 4) & 0xf] / rate + padding;
			frames++;
		}
		return frames == 0 ? -1 : frames * 576.0 / rate;
	}
}
