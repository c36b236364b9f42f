/*
 * Lets the user edit a signature of at most 32 characters, prefilled from the "usersignature"
 * intent extra. A TextWatcher strips forbidden characters and truncates the text on every edit,
 * and a label shows how many characters are left. The confirm button returns the text under the
 * same extra name with result code EditPersonalInfoActivity.SIGNATURE_RESULT. The back button
 * closes the screen without setting a result.
 */
package com.zalvavex.phone.run.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavex.phone.run.R;

public class UserSignatureActivity extends BaseActivity implements OnClickListener {
	private TextView surplus_lab;
	private final String TAG = getClass().getSimpleName();
	private EditText usersignature;
	/**
	 * Label text placed before and after the remaining-count number, loaded once in initView
	 * before any count is shown.
	 */
	private String surplus;
	private String words;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_usersignature);
		ImageView button_back = (ImageView) findViewById(R.id.button_back);
		button_back.setOnClickListener(this);
		initView();
	}
	
	private void initView() {
		surplus = getResources().getString(R.string.surplus);
		words = getResources().getString(R.string.words);
		TextView right_btn = (TextView) findViewById(R.id.right_btn);
		right_btn.setOnClickListener(this);
		usersignature = (EditText) findViewById(R.id.usersignature);
		surplus_lab = (TextView) findViewById(R.id.surplus_lab);
		// Starts at the full 32 before any prefilled text is counted; the block at the end of this
		// method corrects it.
		surplus_lab.setText(surplus + " " + 32 + " " + words);
		try {
			// The prefill is set before the watcher is attached, so forbidden characters in it are
			// not stripped at this point.
			String usersignatureStr = getIntent().getStringExtra("usersignature");
			usersignature.setText(usersignatureStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		usersignature.addTextChangedListener(new TextWatcher() {
			// Characters removed from input: slash, backslash, colon, asterisk, vertical bar,
			// double quote, newline and tab.
			String digits = "/\\:*|\"\n\t";
			// Text as it was before the current edit; afterTextChanged compares against it to tell
			// a real change from the re-entry its own setText causes.
			String tmp = "";
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// setText in afterTextChanged would move the cursor, so each change puts it back
				// at the end.
				usersignature.setSelection(s.length());
			}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                tmp = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                // Each setText below re-enters this watcher, and the chain stops once a pass finds
                // the text equal to tmp.
                if (!str.equals(tmp)) {
                    // strip disallowed characters, then cap the text at 32 characters
                    StringBuffer sb = new StringBuffer();
                    for (int i=0; i<str.length(); i++) {
                        if (digits.indexOf(str.charAt(i)) < 0) {
                            sb.append(str.charAt(i));
                        }
                    }
                    tmp = sb.toString();
                    usersignature.setText(tmp);
                    if (usersignature.getText() != null) {
                        String enterStr = usersignature.getText().toString();
                		int length = 32 - enterStr.length();
                		// Example: pasting 35 allowed characters gives 32 - 35 = -3, so the text
                		// is cut to its first 32; that setText re-enters the watcher, whose pass
                		// finds 0 left and sets the label.
                		if(length < 0){
                			try {
                				usersignature.setText(usersignature.getText().toString().substring(0, 32));
        					} catch (Exception e) {
        						e.printStackTrace();
        					}
                		}else{
                			surplus_lab.setText(surplus + " " + length + " " + words);
                		}
                    }
                }
            }
		});
		// Counts the prefilled text; if it is over 32, the cut runs now with the watcher attached,
		// so its re-entry filters the text and updates the label.
		try {
			String enterStr = usersignature.getText().toString();
			int length = 32 - enterStr.length();
			if(length < 0){
				try {
					usersignature.setText(usersignature.getText().toString().substring(0, 32));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				surplus_lab.setText(surplus + " " + length + " " + words);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_back:
				finish();
				break;
			case R.id.right_btn:
				Intent intent = new Intent();
				intent.putExtra("usersignature", usersignature.getText().toString());
				setResult(EditPersonalInfoActivity.SIGNATURE_RESULT, intent);
				finish();
				break;
		}
	}

	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
}
