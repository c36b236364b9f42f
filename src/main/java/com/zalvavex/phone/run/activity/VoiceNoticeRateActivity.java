/*
 * Lets the user pick how often voice notices come, from four distance options and four time
 * options. The choice is kept as two preferences: an int type and a float value. On open, both are
 * read (defaulting to type 1 and 5.0) and the check mark of the matching option is shown. Tapping
 * an option clears every mark and shows the new one, then writes both preferences. It then sets
 * result SettingActivityNew.VoiceRateSetResult and closes the screen.
 */
package com.zalvavex.phone.run.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.db.PreferenceUtil;

public class VoiceNoticeRateActivity extends BaseActivity implements OnClickListener {
	private final String TAG = getClass().getSimpleName();

	private Resources res;
	private ImageView km_item1_selectedimage;
	private ImageView km_item2_selectedimage;
	private ImageView km_item3_selectedimage;
	private ImageView km_item4_selectedimage;
	private ImageView min_item1_selectedimage;
	private ImageView min_item2_selectedimage;
	private ImageView min_item3_selectedimage;
	/**
	 * The eight check marks, one per option, kept as fields so selected can clear them all before
	 * marking one.
	 */
	private ImageView min_item4_selectedimage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		res = getResources();
		setContentView(R.layout.activity_voice_notice_rate_set);
		ImageView button_back = (ImageView) findViewById(R.id.button_back);
		button_back.setOnClickListener(this);
		initView();
	}
	
	private void initView() {
		RelativeLayout km_item1_layout = (RelativeLayout) findViewById(R.id.km_item1_layout);
		km_item1_layout.setOnClickListener(this);
		RelativeLayout km_item2_layout = (RelativeLayout) findViewById(R.id.km_item2_layout);
		km_item2_layout.setOnClickListener(this);
		RelativeLayout km_item3_layout = (RelativeLayout) findViewById(R.id.km_item3_layout);
		km_item3_layout.setOnClickListener(this);
		RelativeLayout km_item4_layout = (RelativeLayout) findViewById(R.id.km_item4_layout);
		km_item4_layout.setOnClickListener(this);
		RelativeLayout min_item1_layout = (RelativeLayout) findViewById(R.id.min_item1_layout);
		min_item1_layout.setOnClickListener(this);
		RelativeLayout min_item2_layout = (RelativeLayout) findViewById(R.id.min_item2_layout);
		min_item2_layout.setOnClickListener(this);
		RelativeLayout min_item3_layout = (RelativeLayout) findViewById(R.id.min_item3_layout);
		min_item3_layout.setOnClickListener(this);
		RelativeLayout min_item4_layout = (RelativeLayout) findViewById(R.id.min_item4_layout);
		min_item4_layout.setOnClickListener(this);
		
		km_item1_selectedimage = (ImageView) findViewById(R.id.km_item1_selectedimage);
		km_item2_selectedimage = (ImageView) findViewById(R.id.km_item2_selectedimage);
		km_item3_selectedimage = (ImageView) findViewById(R.id.km_item3_selectedimage);
		km_item4_selectedimage = (ImageView) findViewById(R.id.km_item4_selectedimage);
		min_item1_selectedimage = (ImageView) findViewById(R.id.min_item1_selectedimage);
		min_item2_selectedimage = (ImageView) findViewById(R.id.min_item2_selectedimage);
		min_item3_selectedimage = (ImageView) findViewById(R.id.min_item3_selectedimage);
		min_item4_selectedimage = (ImageView) findViewById(R.id.min_item4_selectedimage);
		// type 1: notice every N km, type 2: notice every N minutes
		int Voice_Notice_Rate_Set_Type = PreferenceUtil.getInt(VoiceNoticeRateActivity.this, "Voice_Notice_Rate_Set_Type", 1);
		// Defaults of type 1 and 5.0 match the fourth distance option when nothing has been stored
		// yet.
		float Voice_Notice_Rate_Set = PreferenceUtil.getFloat(VoiceNoticeRateActivity.this, "Voice_Notice_Rate_Set", 5.0F);
		// Only an exact match marks an option; a stored pair outside the eight offered, such as
		// type 1 with 10.0, or a type other than 1 or 2, makes no mark visible here.
		switch (Voice_Notice_Rate_Set_Type) {
			case 1:
				// The float is widened to double for these comparisons; 0.5 and the whole numbers
				// are exact in both, so the values written by selected compare equal.
				if(Voice_Notice_Rate_Set == 0.5){
					km_item1_selectedimage.setVisibility(View.VISIBLE);
				}else if(Voice_Notice_Rate_Set == 1){
					km_item2_selectedimage.setVisibility(View.VISIBLE);
				}else if(Voice_Notice_Rate_Set == 2){
					km_item3_selectedimage.setVisibility(View.VISIBLE);
				}else if(Voice_Notice_Rate_Set == 5){
					km_item4_selectedimage.setVisibility(View.VISIBLE);
				}
				break;
			case 2:
				// The value 5 is shared with the fourth distance option; only the type read above
				// tells them apart.
				if(Voice_Notice_Rate_Set == 5){
					min_item1_selectedimage.setVisibility(View.VISIBLE);
				}else if(Voice_Notice_Rate_Set == 10){
					min_item2_selectedimage.setVisibility(View.VISIBLE);
				}else if(Voice_Notice_Rate_Set == 15){
					min_item3_selectedimage.setVisibility(View.VISIBLE);
				}else if(Voice_Notice_Rate_Set == 20){
					min_item4_selectedimage.setVisibility(View.VISIBLE);
				}
				break;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_back:
				// Back closes without calling setResult, so the stored choice is left as it was.
				finish();
				break;
			// Distance rows map to indices 1 to 4 and time rows to 5 to 8, in item order, matching
			// the cases in selected.
			case R.id.km_item1_layout:
				selected(1);
				break;
			case R.id.km_item2_layout:
				selected(2);
				break;
			case R.id.km_item3_layout:
				selected(3);
				break;
			case R.id.km_item4_layout:
				selected(4);
				break;
			case R.id.min_item1_layout:
				selected(5);
				break;
			case R.id.min_item2_layout:
				selected(6);
				break;
			case R.id.min_item3_layout:
				selected(7);
				break;
			case R.id.min_item4_layout:
				selected(8);
				break;
		}
	}
	
	/**
	 * Maps an index from onClick to a stored pair: 1 to 4 give type 1 with 0.5, 1, 2 and 5; 5 to 8
	 * give type 2 with 5, 10, 15 and 20. For example, the third time row calls selected(7), which
	 * stores type 2 and 15.0.
	 */
	private void selected(int type) {
		// Every mark is cleared first so only the chosen one shows after the switch, whatever was
		// marked before.
		km_item1_selectedimage.setVisibility(View.INVISIBLE);
		km_item2_selectedimage.setVisibility(View.INVISIBLE);
		km_item3_selectedimage.setVisibility(View.INVISIBLE);
		km_item4_selectedimage.setVisibility(View.INVISIBLE);
		min_item1_selectedimage.setVisibility(View.INVISIBLE);
		min_item2_selectedimage.setVisibility(View.INVISIBLE);
		min_item3_selectedimage.setVisibility(View.INVISIBLE);
		min_item4_selectedimage.setVisibility(View.INVISIBLE);
		switch (type) {
			case 1:
				km_item1_selectedimage.setVisibility(View.VISIBLE);
				PreferenceUtil.setInt(VoiceNoticeRateActivity.this, "Voice_Notice_Rate_Set_Type", 1);
				PreferenceUtil.setFloat(VoiceNoticeRateActivity.this, "Voice_Notice_Rate_Set", 0.5F);
				break;
			case 2:
				km_item2_selectedimage.setVisibility(View.VISIBLE);
				PreferenceUtil.setInt(VoiceNoticeRateActivity.this, "Voice_Notice_Rate_Set_Type", 1);
				PreferenceUtil.setFloat(VoiceNoticeRateActivity.this, "Voice_Notice_Rate_Set", 1.0F);
				break;
			case 3:
				km_item3_selectedimage.setVisibility(View.VISIBLE);
				PreferenceUtil.setInt(VoiceNoticeRateActivity.this, "Voice_Notice_Rate_Set_Type", 1);
				PreferenceUtil.setFloat(VoiceNoticeRateActivity.this, "Voice_Notice_Rate_Set", 2.0F);
				break;
			case 4:
				km_item4_selectedimage.setVisibility(View.VISIBLE);
				PreferenceUtil.setInt(VoiceNoticeRateActivity.this, "Voice_Notice_Rate_Set_Type", 1);
				PreferenceUtil.setFloat(VoiceNoticeRateActivity.this, "Voice_Notice_Rate_Set", 5.0F);
				break;
			case 5:
				min_item1_selectedimage.setVisibility(View.VISIBLE);
				PreferenceUtil.setInt(VoiceNoticeRateActivity.this, "Voice_Notice_Rate_Set_Type", 2);
				PreferenceUtil.setFloat(VoiceNoticeRateActivity.this, "Voice_Notice_Rate_Set", 5.0F);
				break;
			case 6:
				min_item2_selectedimage.setVisibility(View.VISIBLE);
				PreferenceUtil.setInt(VoiceNoticeRateActivity.this, "Voice_Notice_Rate_Set_Type", 2);
				PreferenceUtil.setFloat(VoiceNoticeRateActivity.this, "Voice_Notice_Rate_Set", 10.0F);
				break;
			case 7:
				min_item3_selectedimage.setVisibility(View.VISIBLE);
				PreferenceUtil.setInt(VoiceNoticeRateActivity.this, "Voice_Notice_Rate_Set_Type", 2);
				PreferenceUtil.setFloat(VoiceNoticeRateActivity.this, "Voice_Notice_Rate_Set", 15.0F);
				break;
			case 8:
				min_item4_selectedimage.setVisibility(View.VISIBLE);
				PreferenceUtil.setInt(VoiceNoticeRateActivity.this, "Voice_Notice_Rate_Set_Type", 2);
				PreferenceUtil.setFloat(VoiceNoticeRateActivity.this, "Voice_Notice_Rate_Set", 20.0F);
				break;
		}
		// The result carries no Intent data; the choice reaches the caller only through the two
		// preferences written above. The screen closes right away, so the new mark is seen only
		// briefly.
		setResult(SettingActivityNew.VoiceRateSetResult);
		finish();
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
