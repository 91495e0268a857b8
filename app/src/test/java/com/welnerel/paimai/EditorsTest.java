/*
 * Drives the editor screens under Robolectric. Each test builds an activity with the extras a
 * caller would send, works its views, and checks the result code and result intent it leaves. The
 * voice tests also feed a generated tone into the shadowed microphone and stretch the measured
 * press by moving the activity's recorded press time. They then check the recorded temp file, the
 * player held by the "media" fragment, and the saved file. The @After hook releases the encoder
 * instance got with fixed arguments after every test.
 */
package com.welnerel.paimai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.welnerel.lamemp3.LameEncoder;
import com.welnerel.paimai.app.ChangeActivity;
import com.welnerel.paimai.app.ChooseQualityActivity;
import com.welnerel.paimai.app.TextActivity;
import com.welnerel.paimai.app.TypeInfoActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

public class EditorsTest extends AppTest {

	/**
	 * The intent's component is set to the requested type, so callers pass only extras. setup()
	 * runs the activity through create, start and resume before it is returned, so its views can
	 * be found at once.
	 */
	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent.setClass(app(), type)).setup().get();
	}

	@Test
	public void changeEditorKeepsItsLimitsAndReturnsTheText() throws Exception {
		// "maxLength" 5 shows up in the hint text, and "muti" true is what gives the field seven
		// minimum lines.
		ChangeActivity change = start(ChangeActivity.class, new Intent().putExtra("title", "认证信息")
				.putExtra("maxLength", 5).putExtra("muti", true));
		assertEquals("认证信息", ((TextView) change.findViewById(R.id.title_tv)).getText().toString());
		EditText edit = (EditText) change.findViewById(R.id.edit);
		assertEquals("最多输入5个字", edit.getHint().toString());
		assertEquals(7, edit.getMinLines());
		edit.setText("12345");
		// A sixth character is dropped, so the field enforces the limit and does not only announce
		// it in the hint.
		edit.append("6");
		assertEquals("12345", edit.getText().toString());
		change.findViewById(R.id.save_btn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
		assertEquals("12345", shadowOf(change).getResultIntent().getStringExtra("result"));

		// A preset "edit" value fills the field, and "isNum" switches it to number input. Back
		// then cancels and finishes without a result text.
		change = start(ChangeActivity.class, new Intent().putExtra("edit", "300").putExtra("isNum", true));
		edit = (EditText) change.findViewById(R.id.edit);
		assertEquals("300", edit.getText().toString());
		assertEquals(InputType.TYPE_CLASS_NUMBER, edit.getInputType());
		change.findViewById(R.id.back_btn).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(change).getResultCode());
		assertTrue(change.isFinishing());
	}

	@Test
	public void qualityChooserHighlightsTheGivenOneAndReturnsTheChoice() {
		// The ids map to type codes: 3 selects quality_a, and a click on quality_b answers with 5
		// at once, with no save step.
		ChooseQualityActivity choose = start(ChooseQualityActivity.class, new Intent().putExtra("goodsType", 3));
		assertTrue(choose.findViewById(R.id.quality_a).isSelected());
		assertFalse(choose.findViewById(R.id.quality_n).isSelected());
		choose.findViewById(R.id.quality_b).performClick();
		assertEquals(5, shadowOf(choose).getResultIntent().getIntExtra("goodsType", 0));
	}

	@Test
	public void agreementShowsItsTextAndAgreeAnswersOk() {
		// "text" carries a string resource id rather than the text itself, so the view must show
		// the resolved string.
		TextActivity text = start(TextActivity.class, new Intent().putExtra("title", "协议")
				.putExtra("text", R.string.xbaosellrule));
		assertEquals(app().getString(R.string.xbaosellrule), ((TextView) text.findViewById(R.id.text)).getText().toString());
		text.findViewById(R.id.agree_btn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(text).getResultCode());

		// With "agreeShow" false the agree button is INVISIBLE, not GONE, so it keeps its place in
		// the layout.
		text = start(TextActivity.class, new Intent().putExtra("agreeShow", false));
		assertEquals(View.INVISIBLE, text.findViewById(R.id.agree_btn).getVisibility());
		text.findViewById(R.id.back_btn).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(text).getResultCode());
	}

	@After
	public void releaseEncoder() {
		LameEncoder.getInstance(8000, 8000, 8, 7).release();
	}

	/**
	 * Holds the record button for the given time, the microphone hearing a tone. The press is
	 * dated back by that time, as the activity times it with the wall clock.
	 */
	private static void hold(TypeInfoActivity type, Duration time) throws Exception {
		// Every read fills the requested span with a sine of amplitude 10000, restarting at i = 0
		// on each call. Returning size means each read reports a full buffer, so the recorder
		// never sees silence or a short read.
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++) {
					audio[offset + i] = (short) (10000 * Math.sin(i / 3.0));
				}
				return size;
			}
		});
		View record = type.findViewById(R.id.record);
		// Both events take the same down time. The real hold length comes only from the activity's
		// "time" field.
		long now = SystemClock.uptimeMillis();
		record.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Gives the recording time to start before the press time is read back and moved.
		Thread.sleep(200);
		long pressed = ReflectionHelpers.getField(type, "time");
		// Moving the press back by the wanted duration makes the activity measure it. For example,
		// 3 s gives about 3000 ms plus the 200 ms actually slept.
		ReflectionHelpers.setField(type, "time", pressed - time.toMillis());
		record.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		// Lets the recording stop and the result reach the views before the caller asserts.
		Thread.sleep(300);
	}

	@Test
	public void voiceDescriptionIsRecordedPlayedAndSaved() throws Exception {
		File voice = new File(app().getFilesDir(), "1_voice.mp3");
		TypeInfoActivity type = start(TypeInfoActivity.class, new Intent().putExtra("file", voice.getPath()));
		// Three seconds is below the five-second minimum, so the screen asks for a new recording
		// and keeps the record button visible.
		hold(type, Duration.ofSeconds(3));
		assertEquals("语音长度小于5秒，请重新录制。。", ((TextView) type.findViewById(R.id.remain_mes)).getText().toString());
		assertEquals(View.VISIBLE, type.findViewById(R.id.record).getVisibility());

		// Seventy seconds is shown as "60 s", so the recorded length is capped at 60. The
		// recording sits beside the target file with a ".temp" suffix until saved.
		hold(type, Duration.ofSeconds(70));
		assertEquals("60 s", ((TextView) type.findViewById(R.id.play)).getText().toString());
		File recorded = new File(voice.getPath() + ".temp");
		assertTrue(recorded.length() > 0);
		// Registers a 60000 ms duration and a zero preparation delay for the temp file, so the
		// shadowed player can prepare and start it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recorded.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		type.findViewById(R.id.play).performClick();
		MediaPlayer player = ReflectionHelpers.getField(type.getSupportFragmentManager().findFragmentByTag("media"), "player");
		assertTrue(player.isPlaying());

		// Saving answers with the length in seconds, writes the target file and removes the temp
		// file.
		type.findViewById(R.id.save_btn).performClick();
		assertEquals(60, shadowOf(type).getResultIntent().getIntExtra("result", 0));
		assertTrue(voice.length() > 0);
		assertFalse(recorded.exists());
	}

	@Test
	public void textDescriptionReplacesTheVoice() throws Exception {
		File voice = new File(app().getFilesDir(), "2_voice.mp3");
		voice.createNewFile();
		// A "time" extra shows an existing recording as "8s", with no space, unlike the "60 s"
		// shown after recording.
		TypeInfoActivity type = start(TypeInfoActivity.class, new Intent().putExtra("file", voice.getPath()).putExtra("time", 8));
		assertEquals("8s", ((TextView) type.findViewById(R.id.play)).getText().toString());
		((CheckBox) type.findViewById(R.id.switcher)).setChecked(true);
		assertEquals(View.VISIBLE, type.findViewById(R.id.textGroup).getVisibility());
		((EditText) type.findViewById(R.id.text)).setText("九成新");
		type.findViewById(R.id.save_btn).performClick();
		assertEquals("九成新", shadowOf(type).getResultIntent().getStringExtra("result"));
		assertFalse(voice.exists());
	}
}
