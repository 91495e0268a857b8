/*
 * Lets the user attach either a text of up to 100 characters or a voice clip, and returns it to
 * the caller. A checkbox switches between the text panel and the voice panel. Holding the record
 * button records through MediaFragment into a ".temp" file beside the target file. file_p tracks
 * which file is current. Saving returns the text, or the clip length in seconds after the temp
 * file is moved over the target.
 */
package com.welnerel.paimai.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.welnerel.paimai.R;

import java.io.File;

public class TypeInfoActivity extends BaseActivity implements View.OnClickListener, TextWatcher, CompoundButton.OnCheckedChangeListener, View.OnTouchListener {
    private EditText edit;
    private TextView remain_mes;
    private View remain;
    private InputMethodManager im;
    private Button play, record, delete;
    private CheckBox box;
    private ViewGroup voiceG, textG;
    /**
     * Holds the recording start time in milliseconds while the button is down, and the clip length
     * in seconds otherwise.
     */
    private long time;
    private MediaFragment mediaFragment;
    /**
     * file is the caller's destination and file_t the scratch recording at the same path plus
     * ".temp". file_p is whichever of the two play and save currently use.
     */
    private File file, file_t, file_p;

    private int maxLength;
    private String backup;
    private boolean isback;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_type_info);
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction bt = fm.beginTransaction();
        mediaFragment = new MediaFragment();
        // The fragment is added by tag with no container, so it gets no place in the layout.
        bt.add(mediaFragment, "media");
        bt.commit();
        im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        findViewById(R.id.back_btn).setOnClickListener(this);
        final Button save = (Button) findViewById(R.id.save_btn);
        save.setOnClickListener(this);
        remain_mes = (TextView) findViewById(R.id.remain_mes);
        remain = findViewById(R.id.infor_remain);
        findViewById(R.id.x).setOnClickListener(this);
        record = (Button) findViewById(R.id.record);
        record.setOnTouchListener(this);
        play = (Button) findViewById(R.id.play);
        play.setOnClickListener(this);
        delete = (Button) findViewById(R.id.delete);
        delete.setOnClickListener(this);
        final Intent intent = getIntent();
        edit = (EditText) findViewById(R.id.text);
        box = (CheckBox) findViewById(R.id.switcher);
        box.setOnCheckedChangeListener(this);
        voiceG = (ViewGroup) findViewById(R.id.voiceGroup);
        textG = (ViewGroup) findViewById(R.id.textGroup);
        final String edit_s = intent.getStringExtra("text");
        final String fileP = intent.getStringExtra("file");
        file = new File(fileP);
        file_t = new File(fileP + ".temp");
        file_p = file;
        // An existing target file means a clip is already attached, so the player shows the length
        // passed in "time" in place of the record button.
        if (file.exists()) {
            play.setVisibility(View.VISIBLE);
            delete.setVisibility(View.VISIBLE);
            record.setVisibility(View.GONE);
            final int time = intent.getIntExtra("time", 0);
            this.time = time;
            play.setText(time + "s");
        }
        maxLength = 100;
        if (edit_s != null && !edit_s.equals("")) {
            // The checked-change listener is already attached, so this switches to the text panel
            // and asks for the soft keyboard.
            box.setChecked(true);
            edit.setText(edit_s);
        } else {
            if (maxLength != -1)
                edit.setHint("最多输入" + maxLength + "个字");
        }
        // The watcher is added after setText, so the initial text is not checked against
        // maxLength.
        edit.addTextChangedListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(final View v) {
        // Any click hides the too-short warning left by the last recording.
        remain.setVisibility(View.GONE);
        switch (v.getId()) {
            case R.id.back_btn:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.save_btn:
                final Intent intent = new Intent();
                if (box.isChecked()) {
                    final String content = edit.getText().toString();
                    intent.putExtra("result", content);
                    // Choosing text deletes any voice clip already stored at the target path.
                    file.delete();
                } else {
                    // file_p differs from file only after a recording or a delete, and then the
                    // temp file replaces the target; otherwise the old clip is kept and its time
                    // is returned.
                    if (file_p != file) {
                        file.delete();
                        file_p.renameTo(file);
                    }
                    // The length is returned as an int under the same "result" key the text uses.
                    intent.putExtra("result", (int) time);
                }
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.play:
                mediaFragment.play(file_p);
                break;
            case R.id.delete:
                play.setVisibility(View.GONE);
                delete.setVisibility(View.GONE);
                record.setVisibility(View.VISIBLE);
                // Pointing at the temp file means the old clip is not deleted here; a later save
                // replaces the target with whatever was recorded.
                file_p = file_t;
                time = 0;
                break;
        }
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        // Keep the current text when the edit would exceed maxLength, so it can be restored
        if (maxLength > 0 && s.length() + after - count > maxLength) {
            // With 98 characters and 5 pasted over nothing, 98 + 5 - 0 = 103 exceeds 100, so the
            // old text is kept for afterTextChanged.
            backup = s.toString();
            isback = true;
        } else {
            isback = false;
        }
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    }

    @Override
    public void afterTextChanged(final Editable s) {
        if (isback) {
            // clear() and append() re-enter these callbacks. The clear gives 103 + 0 - 103 = 0 and
            // the append gives 0 + 98 - 0 = 98, both within the limit, so isback turns false and
            // the restore does not repeat.
            s.clear();
            s.append(backup);
        }
    }

    @Override
    public void finish() {
        // This runs on every exit, back and save alike; after a successful rename the temp path
        // already holds nothing.
        file_t.delete();
        super.finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        if (isChecked) {
            voiceG.setVisibility(View.INVISIBLE);
            textG.setVisibility(View.VISIBLE);
            im.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
        } else {
            voiceG.setVisibility(View.VISIBLE);
            textG.setVisibility(View.INVISIBLE);
            im.hideSoftInputFromWindow(voiceG.getWindowToken(), 0);
        }
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        switch (v.getId()) {
            case R.id.record:
                // CANCEL is handled like UP, so a gesture taken away from the button still stops
                // the recorder.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    mediaFragment.stopRecord();
                    // time held the start timestamp; turn it into the recorded length in seconds
                    time = (int) ((System.currentTimeMillis() - time) / 1000L);
                    // Holding for 7.8 s gives 7800 / 1000 = 7, and 75 s is capped at 60. Holding
                    // for 3 s falls below 5, so the warning is shown and the temp file is deleted.
                    if (time >= 60)
                        time = 60;
                    if (time < 5) {
                        remain.setVisibility(View.VISIBLE);
                        remain_mes.setText("语音长度小于5秒，请重新录制。。");
                        time = 0;
                        file_t.delete();
                    } else {
                        play.setText(time + " s");
                        play.setVisibility(View.VISIBLE);
                        record.setVisibility(View.GONE);
                        delete.setVisibility(View.VISIBLE);
                    }
                    // This is set even after a too-short clip, so the target is no longer the
                    // current file.
                    file_p = file_t;
                    record.setBackgroundResource(R.drawable.talk);
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mediaFragment.startRecord(file_t);
                    time = System.currentTimeMillis();
                    record.setBackgroundResource(R.drawable.talk_down);
                    remain.setVisibility(View.GONE);
                }
                break;
        }
        // Returning true consumes the touch, so the button keeps receiving the later events after
        // ACTION_DOWN.
        return true;
    }
}
