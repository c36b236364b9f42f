/*
 * Fills a profile form from the UserSession and, on Save, sends the form to the server and copies
 * it back into the session. initData runs once in onCreate; it turns the server's placeholder
 * values into empty fields through shown and picks a gender radio button. Tapping the signature
 * row opens UserSignatureActivity, and the text it returns replaces userSignature. editUserInfo
 * takes a snapshot of all nine fields and sends only the non-empty ones with method editUserInfo.
 * On a non-null ApiUtil.getJSON result it writes every field to the session, broadcasts
 * UPDATE_ACTION and finishes with RESULT_OK.
 */
package com.zalvavex.phone.run.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.bean.UserSession;
import com.zalvavex.phone.run.fragment.MenuMineFragment;
import com.zalvavex.phone.run.net.ApiUtil;
import com.zalvavex.phone.run.net.Urls;
import com.zalvavex.phone.run.util.HLog;
import com.okhttp.OkHttpUtils;
import com.okhttp.builder.GetBuilder;
import com.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 编辑个人资料: shows the logged-in user's profile, and Save sends the filled fields to the server
 * with editUserInfo. The signature is edited in UserSignatureActivity, which returns 1001.
 */
public class EditPersonalInfoActivity extends BaseActivity implements View.OnClickListener {
	private final String TAG = getClass().getSimpleName();
	/**
	 * Used as the request code for the signature page; the same value is what onActivityResult
	 * looks for as the result code.
	 */
	static final int SIGNATURE_RESULT = 1001;
	private EditText nickname_edit, birthday_edit, height_edit, weight_edit, waistline_edit, hipline_edit, city_edit;
	private RadioButton gender_man, gender_female;
	private TextView signature_lab;
	/**
	 * Current signature text: loaded from the session, replaced by the signature page and sent on
	 * Save; it has no editable field of its own.
	 */
	private String userSignature;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_edit_personal_info);
		ImageView button_back = (ImageView) findViewById(R.id.button_back);
		button_back.setOnClickListener(this);
		findViewById(R.id.right_btn).setOnClickListener(this);
		findViewById(R.id.signature_layout).setOnClickListener(this);
		nickname_edit = (EditText) findViewById(R.id.nickname_edit);
		birthday_edit = (EditText) findViewById(R.id.birthday_edit);
		height_edit = (EditText) findViewById(R.id.height_edit);
		weight_edit = (EditText) findViewById(R.id.weight_edit);
		waistline_edit = (EditText) findViewById(R.id.waistline_edit);
		hipline_edit = (EditText) findViewById(R.id.hipline_edit);
		city_edit = (EditText) findViewById(R.id.city_edit);
		gender_man = (RadioButton) findViewById(R.id.gender_man);
		gender_female = (RadioButton) findViewById(R.id.gender_female);
		signature_lab = (TextView) findViewById(R.id.signature_lab);
		initData();
	}

	private void initData() {
		UserSession session = UserSession.getSession();
		// Without a session every field stays as the layout leaves it.
		if (session == null) {
			return;
		}
		nickname_edit.setText(shown(session.getNickName()));
		birthday_edit.setText(shown(session.getBirthday()));
		height_edit.setText(shown(session.getHeight()));
		weight_edit.setText(shown(session.getWeight()));
		waistline_edit.setText(shown(session.getWaistline()));
		hipline_edit.setText(shown(session.getHipline()));
		city_edit.setText(shown(session.getCity()));
		String gender = shown(session.getGender());
		// "男" or "Male" in any letter case selects man, and any other non-empty value such as "女"
		// selects female; an empty or placeholder value leaves both buttons unchecked.
		if (gender.equals("男") || gender.equalsIgnoreCase("Male")) {
			gender_man.setChecked(true);
		} else if (!TextUtils.isEmpty(gender)) {
			gender_female.setChecked(true);
		}
		userSignature = shown(session.getUserSignature());
		signature_lab.setText(userSignature);
	}

	/** The server sends "null" (and "未知" for the city) for a field that was never set. */
	private String shown(String value) {
		// Example: "null" and "未知" both give "", while "170" is returned as "170".
		return value == null || "null".equals(value) || "未知".equals(value) ? "" : value;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.signature_layout:
			Intent intent = new Intent(this, UserSignatureActivity.class);
			intent.putExtra("usersignature", userSignature);
			startActivityForResult(intent, SIGNATURE_RESULT);
			break;
		case R.id.right_btn:
			editUserInfo();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled signature page does not return 1001, so the signature stays unchanged.
		if (resultCode == SIGNATURE_RESULT && data != null) {
			userSignature = data.getStringExtra("usersignature");
			signature_lab.setText(userSignature);
		}
	}

	private void editUserInfo() {
		if (UserSession.getSession() == null || UserSession.getSession().getHkToken() == null) {
			HLog.toastShort(this, getString(R.string.login_invalid));
			return;
		}
		// Gender is sent as the localized man or female string, or as empty when neither button is
		// checked.
		String gender = gender_man.isChecked() ? getString(R.string.man)
				: gender_female.isChecked() ? getString(R.string.female) : "";
		// The values are read once here, so edits made while the request runs are neither sent nor
		// saved; the callback reads this same array.
		final String[][] fields = { { "nickName", nickname_edit.getText().toString() }, { "gender", gender },
				{ "birthday", birthday_edit.getText().toString() }, { "height", height_edit.getText().toString() },
				{ "weight", weight_edit.getText().toString() }, { "waistline", waistline_edit.getText().toString() },
				{ "hipline", hipline_edit.getText().toString() }, { "city", city_edit.getText().toString() },
				{ "userSignature", userSignature } };
		GetBuilder builder = OkHttpUtils.get(Urls.address);
		Urls.setBaseParams(builder);
		builder.tag(this);
		builder.addParams("method", "editUserInfo");
		builder.addParams("msgToken", UserSession.getSession().getHkToken());
		for (String[] field : fields) {
			// Empty values are left out of the request: with nickname "Tom" and an empty height,
			// nickName=Tom is sent and height is not. A null userSignature is also skipped,
			// because TextUtils.isEmpty treats null as empty.
			if (!TextUtils.isEmpty(field[1])) {
				builder.addParams(field[0], field[1]);
			}
		}
		builder.build().execute(new StringCallback() {
			@Override
			public void onResponse(String response, int id) {
				HLog.e(TAG, "editUserInfo/onResponse", "response=" + response);
				JSONObject result = ApiUtil.getJSON(EditPersonalInfoActivity.this, response);
				if (result != null && UserSession.getSession() != null) {
					UserSession session = UserSession.getSession();
					// Every field is written to the session, including those left out of the
					// request, so a cleared field becomes empty there; the indexes follow the
					// order of fields above.
					session.setNickName(fields[0][1]);
					session.setGender(fields[1][1]);
					session.setBirthday(fields[2][1]);
					session.setHeight(fields[3][1]);
					session.setWeight(fields[4][1]);
					session.setWaistline(fields[5][1]);
					session.setHipline(fields[6][1]);
					session.setCity(fields[7][1]);
					session.setUserSignature(fields[8][1]);
					HLog.toastShort(EditPersonalInfoActivity.this, getString(R.string.account_saved));
					// The session is updated before the broadcast, so a receiver that reads it
					// sees the saved values.
					sendBroadcast(new Intent(MenuMineFragment.UPDATE_ACTION));
					setResult(Activity.RESULT_OK);
					finish();
				}
			}

			@Override
			public void onError(Call call, Exception e, int id) {
				HLog.toastShort(EditPersonalInfoActivity.this, getString(R.string.network_failed));
				if (e != null) {
					HLog.e(TAG, "editUserInfo/onError", "e=" + e.toString());
				}
			}
		});
	}
}
