/*
 * Launches LoddingActivity, lets follow() take it to the screen it moves on to, then prints both
 * activity names and every text that screen shows.
 */
package com.welnerel.paimai;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnerel.paimai.main.LoddingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command (not part of the test run): starts the manifest's launcher activity
 * under Robolectric against the stand-in server, follows it to the screen it moves on to, and
 * prints that screen and the texts it shows.
 */
public class Start extends AppTest {

	@Test
	public void start() throws Exception {
		Activity splash = Robolectric.setupActivity(LoddingActivity.class);
		System.out.println("started " + splash.getClass().getName());
		Activity screen = follow(splash);
		waitFor("the screen to settle", () -> true);
		StringBuilder texts = new StringBuilder();
		collect(screen.getWindow().getDecorView(), texts);
		System.out.println("reached " + screen.getClass().getName() + ", showing:" + texts);
	}

	/**
	 * Walks the view tree depth first and appends each non-empty TextView text in brackets. A view
	 * that isn't VISIBLE is skipped along with all its children, so hidden texts stay out of the
	 * output.
	 */
	private static void collect(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
