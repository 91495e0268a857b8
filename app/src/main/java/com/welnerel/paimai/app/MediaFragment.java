/*
 * Keeps one recorder and one media player across calls. startRecord replaces the encoder with a
 * LameEncoder instance writing to the given file. play reuses a single MediaPlayer, which
 * onDestroy releases.
 */
package com.welnerel.paimai.app;

import android.media.MediaPlayer;
import android.support.v4.app.Fragment;

import com.welnerel.lamemp3.LameEncoder;

import java.io.File;
import java.io.IOException;

/**
 * A fragment without a view that records MP3 through LameEncoder and plays files back.
 */
public class MediaFragment extends Fragment {
	private LameEncoder encoder;
	private MediaPlayer player;

	public void startRecord(File file) {
		encoder = LameEncoder.getInstance(8000, 8000, 8, 7);
		encoder.setOutput(null);
		encoder.setFile(file);
		encoder.startRecord();
	}

	public void stopRecord() {
		// Stopping before any start does nothing.
		if (encoder != null) {
			encoder.stopRecord();
		}
	}

	public void play(File file) {
		if (player == null) {
			player = new MediaPlayer();
		}
		try {
			// reset returns a reused player to the idle state that setDataSource needs; without it
			// a second play would throw IllegalStateException.
			player.reset();
			player.setDataSource(file.getAbsolutePath());
			// prepare blocks until the file is ready, so start can follow at once.
			player.prepare();
			player.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}
}
