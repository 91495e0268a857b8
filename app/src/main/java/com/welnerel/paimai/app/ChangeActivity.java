/*
 * Generic single-field edit screen. The caller sets the title, prompt text, initial value, length
 * limit, multiline mode, numeric input, a marker view and the save label through intent extras.
 * Save returns the text as the "result" extra with RESULT_OK, and back returns RESULT_CANCELED.
 * The TextWatcher methods enforce the length limit: before an edit that would exceed it they keep
 * a copy of the text, and afterwards they put that copy back.
 */
package com.welnerel.paimai.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.SingleLineTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welnerel.paimai.R;

public class ChangeActivity extends BaseActivity implements View.OnClickListener,
        TextWatcher {
    private EditText edit;
    /**
     * -1 when no "maxLength" extra was given; only positive values are enforced in
     * beforeTextChanged.
     */
    private int maxLength;
    /**
     * backup holds the text from before an over-long edit, and isback tells afterTextChanged to
     * restore it; beforeTextChanged sets isback again on every edit.
     */
    private String backup;
    private boolean isback;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_change);
        Intent intent = getIntent();
        TextView title = (TextView) findViewById(R.id.title_tv);
        View fuhao = findViewById(R.id.left);
        edit = (EditText) findViewById(R.id.edit);
        TextView infor = (TextView) findViewById(R.id.edit_infor);
        String infor_s = intent.getStringExtra("infor");
        if (infor_s != null) {
            infor.setText(infor_s);
        }
        boolean isfuhao = intent.getBooleanExtra("fuhao", false);
        if (isfuhao) {
            fuhao.setVisibility(View.VISIBLE);
        }
        title.setText(intent.getStringExtra("title"));
        String edit_s = intent.getStringExtra("edit");
        maxLength =intent.getIntExtra("maxLength", -1);
        // The "max N characters" hint appears only when there is no non-empty initial text and a
        // limit was given.
        if (edit_s != null&&!edit_s.equals("")) {
            edit.setText(edit_s);
        }else if(maxLength!=-1){
        	edit.setHint("最多输入"+maxLength+"个字");
        }
        boolean mutiline = intent.getBooleanExtra("muti", false);
        if (mutiline) {
            edit.setGravity(Gravity.NO_GRAVITY);
            edit.setLines(7);
        }else{
        	edit.setTransformationMethod(SingleLineTransformationMethod.getInstance());
        }
        boolean isNum = intent.getBooleanExtra("isNum",false);
        if (isNum) {
        	edit.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
        edit.addTextChangedListener(this);
        findViewById(R.id.back_btn).setOnClickListener(this);
        String saveT = intent.getStringExtra("save");
        if (saveT == null)
            saveT = "保存";
        Button save = ((Button) findViewById(R.id.save_btn));
        save.setText(saveT);
        save.setOnClickListener(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                this.setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.save_btn:
                Intent intent = new Intent();
                String string = edit.getText().toString();
                // The caller reads the edited text from the "result" extra.
                intent.putExtra("result", string);
                this.setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                break;
        }
    }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// s.length()+after-count is the length after the edit. For example, with maxLength 10 and
		// 9 characters, pasting 3 over 1 selected gives 9+3-1 = 11, which exceeds 10, so the edit
		// is undone.
		if (maxLength>0&&(s.length()+after-count)>maxLength) {
			backup=s.toString();
			isback=true;
		}else{
			isback=false;
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (isback) {
			// Replaces the over-long result with the copy saved in beforeTextChanged.
			s.clear();
			s.append(backup);
		}
	}
    @Override
    public void finish() {
        super.finish();
        // Both buttons end in finish(), so every exit plays the left-in/right-out animation.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }
}
