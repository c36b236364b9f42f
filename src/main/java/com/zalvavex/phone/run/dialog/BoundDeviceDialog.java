/*
 * Shows a full-screen list of three treadmill slots, and only the first slot does anything. The
 * bound address for the current user is stored in preferences under "treadmill" plus the user id,
 * and mirrored in GVariable.treadmillAddress. Clicking slot 1 with no address starts a
 * SearchDeviceDialog and passes its result to the BoundTreadmillListener. Clicking it with an
 * address unbinds: the Bluetooth service is closed and the address is cleared. The other two slots
 * show a toast.
 */
package com.zalvavex.phone.run.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.bean.UserSession;
import com.zalvavex.phone.run.config.GVariable;
import com.zalvavex.phone.run.db.PreferenceUtil;
import com.zalvavex.phone.run.util.HLog;

public class BoundDeviceDialog extends Dialog implements OnClickListener{
	private final String TAG = this.getClass().getSimpleName();
	private Activity activity;
	private BoundTreadmillListener boundTreadmillListener;
	private TextView treadmill_1_state;
	private TextView treadmill_2_state;
	private TextView treadmill_3_state;

	public BoundDeviceDialog(Activity context,
			BoundTreadmillListener boundTreadmillListener) {
		super(context, R.style.activityDialog);
		this.activity = context;
		this.boundTreadmillListener = boundTreadmillListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_bound_device);

		Window window = getWindow();
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		ImageView button_back = (ImageView) findViewById(R.id.button_back);
		button_back.setOnClickListener(this);
		
		treadmill_1_state = (TextView) findViewById(R.id.treadmill_1_state);
		treadmill_2_state = (TextView) findViewById(R.id.treadmill_2_state);
		treadmill_3_state = (TextView) findViewById(R.id.treadmill_3_state);
		treadmill_1_state.setOnClickListener(this);
		treadmill_2_state.setOnClickListener(this);
		treadmill_3_state.setOnClickListener(this);
		
		initDevice();
	}
	
	/**
	 * 初始化绑定设备
	 */
	private void initDevice() {
		// With no session the label keeps its layout text. A non-empty saved address switches slot
		// 1 to the unbound label, which names the action a click will take.
		if(UserSession.getSession() != null){
			String deviceAddre = PreferenceUtil.getString(activity, "treadmill" + UserSession.getSession().getUserId(), "");
			if(!TextUtils.isEmpty(deviceAddre)){
				treadmill_1_state.setText(activity.getString(R.string.unbound));
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			cancel();
			break;
		case R.id.treadmill_1_state:
			if(UserSession.getSession() != null){
				// The global address is loaded from preferences only when it is empty, so a value
				// already in memory takes precedence over the stored one. With no session the
				// click does nothing.
				if(TextUtils.isEmpty(GVariable.treadmillAddress)){
					GVariable.treadmillAddress = PreferenceUtil.getString(activity.getBaseContext(), "treadmill"+UserSession.getSession().getUserId(), "");
				}
				if(TextUtils.isEmpty(GVariable.treadmillAddress)){
					// When a scan finishes, the address goes to the listener and this dialog
					// closes. On this path the dialog writes neither the global address nor the
					// preference.
					SearchDeviceDialog searchDeviceDialog = new SearchDeviceDialog(activity, new SearchDeviceDialog.ScanTreadmillListener() {
						@Override
						public void complete(String address) {
							if (boundTreadmillListener != null) {
								boundTreadmillListener.complete(address);
							}
							BoundDeviceDialog.this.cancel();
						}
					});
					searchDeviceDialog.show();
				}else{
					//先停止服务
					if(GVariable.bluetoothLeService != null){
						GVariable.bluetoothLeService.close();
					}
					GVariable.treadmillAddress = "";
					if(UserSession.getSession() != null){
						PreferenceUtil.setString(activity, "treadmill" + UserSession.getSession().getUserId(), "");
					}
					treadmill_1_state.setText(activity.getString(R.string.bound));
				}
			}
			break;
		case R.id.treadmill_2_state:
			HLog.toastShort(activity, activity.getString(R.string.function_unable));
			break;
		case R.id.treadmill_3_state:
			HLog.toastShort(activity, activity.getString(R.string.function_unable));
			break;

		default:
			break;
		}
	}

	public interface BoundTreadmillListener {
		void complete(String address);
	}
}
