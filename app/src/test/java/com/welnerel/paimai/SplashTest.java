/*
 * Checks that a launch with no stored user takes the splash activity to LoginActivity.
 */
package com.welnerel.paimai;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.welnerel.paimai.login.LoginActivity;
import com.welnerel.paimai.main.LoddingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashTest extends AppTest {

	@Test
	public void launcherGoesToLoginWithoutStoredUser() throws Exception {
		final LoddingActivity activity = Robolectric.setupActivity(LoddingActivity.class);
		// peekNextStartedActivity leaves the intent in place, so the wait ends once the splash
		// starts a screen or finishes, and getNextStartedActivity then returns that same intent.
		waitFor("the next screen", () -> shadowOf(activity).peekNextStartedActivity() != null
				|| activity.isFinishing());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}
}
