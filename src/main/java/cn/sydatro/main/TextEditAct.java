/*
 * Fills one field from the starting intent. When the save button passes validate(), it returns the
 * trimmed text as extra "content" with RESULT_OK and closes. Subclasses that override validate()
 * must still set inputText, since onClick sends that field.
 */
package cn.sydatro.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.sydatro.R;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

/**
 * Edits one line of text. Extras: "title", "content" (the current text) and "hint". On save the
 * text goes back as extra "content" with RESULT_OK. Subclasses add their own check in validate().
 */
public class TextEditAct extends BaseActivity implements View.OnClickListener {

	/** The text entered, trimmed; set by validate(). */
	protected String inputText;

	private EditText contentEdit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_text_edit);
		Intent intent = getIntent();
		TitleBackFragment titleFragment = (TitleBackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title);
		titleFragment.setTitleText(intent.getStringExtra("title"));
		contentEdit = (EditText) findViewById(R.id.txt_text_edit_content);
		String content = intent.getStringExtra("content");
		// A null or empty current text leaves the field blank so the hint shows; otherwise the
		// cursor is put at the end, e.g. at 5 after five characters.
		if (!TextUtils.isEmpty(content)) {
			contentEdit.setText(content);
			contentEdit.setSelection(content.length());
		}
		contentEdit.setHint(intent.getStringExtra("hint"));
		findViewById(R.id.btn_text_edit_save).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		NBSEventTraceEngine.onClickEventEnter(v, this);
		// A refused text keeps the screen open with no result set.
		if (v.getId() == R.id.btn_text_edit_save && validate()) {
			Intent data = new Intent();
			data.putExtra("content", inputText);
			setResult(RESULT_OK, data);
			finish();
		}
		NBSEventTraceEngine.onClickEventExit();
	}

	/**
	 * Reads the entered text into inputText; an empty text is refused.
	 *
	 * @return true if the text may be saved
	 */
	protected boolean validate() {
		// Trimmed first, so "  ab " is saved as "ab" and a text of only spaces counts as empty.
		inputText = contentEdit.getText().toString().trim();
		if (TextUtils.isEmpty(inputText)) {
			showToast("内容不能为空");
			return false;
		}
		return true;
	}
}
