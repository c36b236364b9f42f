package com.zalvavex.phone.run.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavex.phone.run.HkApplication;
import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.activity.run.PlanChartView;
import com.zalvavex.phone.run.bean.PlanDetail;
import com.zalvavex.phone.run.bean.PlanStep;
import com.zalvavex.phone.run.config.GVariable;
import com.zalvavex.phone.run.db.PreferenceUtil;
import com.zalvavex.phone.run.dialog.FaultDialog;
import com.zalvavex.phone.run.dialog.SelectSceneDampingModeDialog;
import com.zalvavex.phone.run.dialog.SportEndDialog;
import com.zalvavex.phone.run.dialog.SportOverDialog;
import com.zalvavex.phone.run.service.RunningService;
import com.zalvavex.phone.run.task.RefreshDataTask;
import com.zalvavex.phone.run.tts.Speach;
import com.zalvavex.phone.run.util.HLog;
import com.zalvavex.phone.run.util.StringUtil;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * 跑步界面
 */
public class RunningActivity extends BaseActivity implements OnClickListener,
		OnLongClickListener {

	/**
	 * Log tag for every HLog call here; OperationHandler also reads it through activity.TAG.
	 */
	private final String TAG = this.getClass().getSimpleName();

	/**
	 * TextView组件，用于显示跑步相关数据
	 */
	private TextView run_time, run_distance, run_heat, run_heart, run_slope,
			run_speed, text_big_speed_slope;

	/**
	 * 整体计划、曲线组件
	 */
	private PlanChartView plan_thumb_view;

	/**
	 * 操作过程中接收消息的Handler
	 */
	private OperationHandler operationHandler;

	/**
	 * 广播接收器
	 */
	private UIBroadcastReceiver mBTReceiver;

	/**
	 * 接收各类消息的Handler
	 */
	private ReceiveHandler receiveHandler;

	/**
	 * Set by mLongClick when a slope or speed button is held. It is cleared on finger up, on drift
	 * past 40 px, by OperationHandler message 0, or by onClick. While it stays true,
	 * OperationHandler keeps repeating the held button's step, and onClick skips its single step
	 * once.
	 */
	public boolean haveLongClick = false;

	/**
	 * 停留时长
	 */
	private int stopTime = 0;

	/**
	 * Created on the first ReceiveHandler message 1 and then reused, so repeated start/stop
	 * presses show one dialog instead of stacking new ones; message 2 cancels it.
	 */
	private SportOverDialog sportOverDialog;

	/**
	 * Drives the 3-2-1 countdown that runs before the treadmill is marked running.
	 */
	private CountDownHandler countDownHandler;

	/**
	 * The handlers are built before any listener or initView can post to them. initView runs only
	 * after every view is looked up, because it writes run data into those views and starts the
	 * countdown.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stays true for the whole life of the activity; onDestroy sets it back to false.
		GVariable.isInPlay = true;
		setContentView(R.layout.activity_running);

		countDownHandler = new CountDownHandler(this);
		operationHandler = new OperationHandler(this);
		receiveHandler = new ReceiveHandler(this);

		// Defaults to true when the preference is missing, and gates every spoken countdown
		// prompt.
		is_speach = PreferenceUtil.getBoolean(getApplication(), "is_speach",
				true);
		ImageView button_small_window = (ImageView) findViewById(R.id.button_small_window);
		button_small_window.setOnClickListener(this);

		ImageView button_scene = (ImageView) findViewById(R.id.button_scene);
		button_scene.setOnClickListener(this);

		run_time = (TextView) findViewById(R.id.run_time);
		run_distance = (TextView) findViewById(R.id.run_distance);
		run_heat = (TextView) findViewById(R.id.run_heat);
		run_heart = (TextView) findViewById(R.id.run_heart);

		Button run_end = (Button) findViewById(R.id.run_end);
		Button slope_add = (Button) findViewById(R.id.slope_add);
		Button slope_reduce = (Button) findViewById(R.id.slope_reduce);
		Button speed_add = (Button) findViewById(R.id.speed_add);
		Button speed_reduce = (Button) findViewById(R.id.speed_reduce);

		run_end.setOnClickListener(this);
		run_end.setOnLongClickListener(this);
		// With isXieYiTwo, holding run_end starts a chained countdown on operationHandler: 101
		// fires at 300 ms, 102 at 600 ms and 103 at 900 ms, showing 3, 2, 1. Then 104 at 1900 ms
		// ends the run. Releasing or cancelling the touch removes all four and hides the text, so
		// a shorter hold ends nothing.
		run_end.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (GVariable.isXieYiTwo) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						operationHandler.sendEmptyMessageDelayed(101, 300);
					} else if (event.getAction() == MotionEvent.ACTION_CANCEL
							|| event.getAction() == MotionEvent.ACTION_UP) {
						operationHandler.removeMessages(101);
						operationHandler.removeMessages(102);
						operationHandler.removeMessages(103);
						operationHandler.removeMessages(104);
						text_big_speed_slope.setVisibility(View.GONE);
					}
				}
				// Returning false leaves the touch unconsumed, so the button still gets its own
				// click and long-click handling.
				return false;
			}
		});

		slope_add.setOnClickListener(this);
		slope_reduce.setOnClickListener(this);
		speed_add.setOnClickListener(this);
		speed_reduce.setOnClickListener(this);

		plan_thumb_view = (PlanChartView) findViewById(R.id.plan_thumb_view);

		run_slope = (TextView) findViewById(R.id.run_slope);
		run_speed = (TextView) findViewById(R.id.run_speed);
		text_big_speed_slope = (TextView) findViewById(R.id.text_big_speed_slope);
		tv_count_down = (TextView) findViewById(R.id.tv_count_down);
		tv_count_down.setOnClickListener(this);

		// mLongClick starts the auto-repeat; mOnTouchListener, attached just below, is what stops
		// it.
		slope_add.setOnLongClickListener(mLongClick);
		slope_reduce.setOnLongClickListener(mLongClick);
		speed_add.setOnLongClickListener(mLongClick);
		speed_reduce.setOnLongClickListener(mLongClick);

		slope_add.setOnTouchListener(mOnTouchListener);
		slope_reduce.setOnTouchListener(mOnTouchListener);
		speed_add.setOnTouchListener(mOnTouchListener);
		speed_reduce.setOnTouchListener(mOnTouchListener);

		initView();
		registerUIReceiver();

		// Keeps the display awake for as long as this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onDestroy() {
		// Pending countdown and operation messages are dropped so none fire against a finished
		// activity. isOperationCmd is reset because a repeat or speed send may have left it true.
		// RunningService is stopped here because the small-window button starts it.
		GVariable.isInPlay = false;
		countDownHandler.removeCallbacksAndMessages(null);
		operationHandler.removeCallbacksAndMessages(null);
		GVariable.isOperationCmd = false;
		unregisterUIReceiver();
		stopService(new Intent(this, RunningService.class));
		super.onDestroy();
	}

	private boolean is_speach = true;

	/**
	 * A long press on a slope or speed button sets haveLongClick and isOperationCmd. It removes
	 * any repeat queued for the four buttons, so only one chain runs, then queues this button's
	 * own repeat after 200 ms.
	 */
	private View.OnLongClickListener mLongClick = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			HLog.e(TAG, "onLongClick", "onLongClick");
			haveLongClick = true;
			/** 正在list指令 **/
			GVariable.isOperationCmd = true;
			operationHandler.removeMessages(R.id.slope_add);
			operationHandler.removeMessages(R.id.slope_reduce);
			operationHandler.removeMessages(R.id.speed_add);
			operationHandler.removeMessages(R.id.speed_reduce);
			// The message code is the view id itself, so OperationHandler's R.id cases choose
			// direction and target from it.
			operationHandler.sendEmptyMessageDelayed(v.getId(), 200);
			return false;
		}
	};

	/**
	 * Raw screen coordinates of the last ACTION_DOWN, kept to measure how far the finger has
	 * drifted.
	 */
	private float actionDownPosX = 0, actionDownPosY = 0;

	/**
	 * Ends an auto-repeat by clearing haveLongClick on finger up, or once the drift passes 40 px
	 * as |dx| + |dy|. For example, 25 px across plus 20 px down gives 45, which stops the repeat.
	 */
	private OnTouchListener mOnTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int id = v.getId();
			if (id == R.id.slope_add || id == R.id.slope_reduce
					|| id == R.id.speed_add || id == R.id.speed_reduce) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					actionDownPosX = event.getRawX();
					actionDownPosY = event.getRawY();
					break;
				case MotionEvent.ACTION_UP:
					haveLongClick = false;
					break;
				case MotionEvent.ACTION_MOVE:

					float moveX = Math.abs(actionDownPosX - event.getRawX());
					float moveY = Math.abs(actionDownPosY - event.getRawY());

					if (moveX + moveY > 40) {
						haveLongClick = false;
					}

					break;
				}
			}
			return false;
		}
	};

	/**
	 * Back is ignored while the countdown is visible or when isXieYiTwo is set. Otherwise a
	 * SportEndDialog opens and the run pauses at once. Choosing end sends the upload broadcast,
	 * adding channelId when a plan was passed in, and finishes; choosing continue restores the
	 * running state.
	 */
	public void onBackPressed() {
		if (tv_count_down.getVisibility() == View.VISIBLE
				|| GVariable.isXieYiTwo) {
		} else {
			SportEndDialog sportEndDialog = new SportEndDialog(this,
					new SportEndDialog.EndListener() {
						public void onEnd() {
							Intent intent = new Intent(
									"com.zalvavex.phone.run.upload.run.data");
							PlanDetail planDetail = getIntent()
									.getParcelableExtra("planDetail");
							if (planDetail != null) {
								intent.putExtra("channelId", planDetail.getId());
							}
							sendBroadcast(intent);
							RunningActivity.this.finish();
						}

						public void onContinue() {
							GVariable.isRunning = true;
							GVariable.runState = 64;
						}
					});
			sportEndDialog.show();
			// The pause is applied right after showing the dialog, so the run stays paused for as
			// long as the dialog is open.
			GVariable.isRunning = false;
			GVariable.runState = 160;
		}
	}

	/**
	 * Clears RefreshDataTask's data, then configures it from the static MODE, which is read here
	 * and never set. Modes 0 to 4 are free runs with a blank chart; modes 1 to 3 also set a
	 * distance, time or heat target. Mode 5 loads a plan. The method ends by refreshing the views
	 * and starting the countdown.
	 */
	private void initView() {

		RefreshDataTask.clearData();
		// This intent value is the default stop time; mode 5 can replace it from the plan.
		stopTime = getIntent().getIntExtra("stopTime", 0);

		PlanDetail planDetail = getIntent().getParcelableExtra(
				"planDetail");

		// An unmatched MODE leaves isFree, the targets and the chart untouched, but the UI refresh
		// and countdown below still run.
		switch (RefreshDataTask.MODE) {
		case 0:
			RefreshDataTask.isFree = true;
			initChart();
			break;
		// 自由距离
		case 1:
			RefreshDataTask.isFree = true;
			initChart();

			// Falls back to 800 when the starting intent carries no distance; the time and heat
			// cases below fall back to 600 and 300000 in the same way.
			RefreshDataTask.setDistance(getIntent().getIntExtra("distance", 800));
			break;
		// 自由时间
		case 2:
			RefreshDataTask.isFree = true;
			initChart();

			RefreshDataTask.setTime(getIntent().getIntExtra("time", 600));
			break;
		// 自由热量
		case 3:
			RefreshDataTask.isFree = true;
			initChart();

			RefreshDataTask.setHeat(getIntent().getIntExtra("heat", 300000));
			break;
		case 4:
			RefreshDataTask.isFree = true;
			initChart();
			break;
		// 运动计划
		case 5:
			// isFree is false only for plan runs; it is passed to every setRunningIndex call on
			// the chart.
			RefreshDataTask.isFree = false;
			if (planDetail != null) {
				// Only a numeric plan value overrides. For example, "30" gives 30, while a
				// non-numeric string keeps the intent's stopTime.
				if (StringUtil.isNumeric(planDetail.getStopTime())) {
					stopTime = Integer.parseInt(planDetail.getStopTime());
				}
				RefreshDataTask.setStopTime(stopTime);
				// The run task and the chart receive the same step list, so the chart's index
				// follows the steps the task is running.
				RefreshDataTask.setRunList(planDetail.getPlanList());
				plan_thumb_view.setSteps(planDetail.getPlanList());
			}
			break;
		}

		// 刷新UI
		updateRunData();

		// Message 3 is the first countdown step; the others chain from it.
		countDownHandler.sendEmptyMessage(3);
	}

	/**
	 * Counts 3, 2, 1, 0, with each step queuing the next after 1000 ms, so running starts about 3
	 * s after message 3. The activity is held through a WeakReference so that queued messages
	 * alone do not keep it in memory.
	 */
	private static class CountDownHandler extends Handler {

		WeakReference<RunningActivity> mWeakReference;

		public CountDownHandler(RunningActivity activity) {
			mWeakReference = new WeakReference<RunningActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			RunningActivity activity = mWeakReference.get();

			// A nonzero fault code at any step halts the chain, because no next message is queued.
			// It also hides the countdown and leaves the treadmill marked not running.
			if (GVariable.faultCode != 0) {
				Speach.TTSPlay("", activity.getApplication());
				activity.tv_count_down.setVisibility(View.GONE);
				GVariable.isRunning = false;
				GVariable.isCounting = false;
				GVariable.runState = 160;
				return;
			}

			switch (msg.what) {
			// The final step hides the countdown, marks the run as running, puts the chart at
			// index 0 and plays the safety notice.
			case 0:
				GVariable.isCounting = false;
				// 隐藏
				activity.tv_count_down.setVisibility(View.GONE);
				GVariable.isRunning = true;
				GVariable.runState = 64;

				activity.plan_thumb_view.setRunningIndex(0,
						RefreshDataTask.isFree);
				if (activity.is_speach) {
					Speach.TTSPlay(activity.getResources().getString(
							R.string.safe_voice_notify), activity
							.getApplication());
				}
				break;
			case 1:
				// Steps 1, 2 and 3 each speak either an English word or the digit, depending on
				// HkApplication.isEn().
				GVariable.isCounting = true;
				activity.tv_count_down.setText("1");
				activity.countDownHandler.sendEmptyMessageDelayed(0, 1000);

				if (activity.is_speach) {
					if (HkApplication.isEn()) {
						Speach.TTSPlay("one", activity.getApplication());
					} else {
						Speach.TTSPlay("1", activity.getApplication());
					}
				}

				break;
			case 2:
				GVariable.isCounting = true;
				activity.tv_count_down.setText("2");
				activity.countDownHandler.sendEmptyMessageDelayed(1, 1000);

				if (activity.is_speach) {
					if (HkApplication.isEn()) {
						Speach.TTSPlay("Two", activity.getApplication());
					} else {
						Speach.TTSPlay("2", activity.getApplication());
					}
				}
				break;
			case 3:
				GVariable.isCounting = true;
				activity.tv_count_down.setText("3");

				// Only step 3 makes the countdown visible; steps 2 and 1 rely on it still being
				// shown.
				activity.tv_count_down.setVisibility(View.VISIBLE);
				activity.countDownHandler.sendEmptyMessageDelayed(2, 1000);

				if (activity.is_speach) {
					if (HkApplication.isEn()) {
						Speach.TTSPlay("Three", activity.getApplication());
					} else {
						Speach.TTSPlay("3", activity.getApplication());
					}
				}

				// With isXieYiTwo, starting the countdown also writes a five-byte command to the
				// BLE service; the write is skipped when the service is null.
				if (GVariable.isXieYiTwo) {
					if (GVariable.bluetoothLeService != null) {
						byte c = 10;
						byte[] strvalue = { (byte) 0xA9, (byte) 0xA3, 1, 1, c };
						GVariable.bluetoothLeService.WriteValue(strvalue);
					}
				}

				break;
			}
		}
	}

	/**
	 * 倒计时控件
	 */
	private TextView tv_count_down;

	/**
	 * Free modes have no plan, so the chart gets GVariable.MAX_CHART empty PlanStep entries as
	 * placeholder columns.
	 */
	private void initChart() {
		ArrayList<PlanStep> steps = new ArrayList<PlanStep>();
		for (int i = 0; i < GVariable.MAX_CHART; i++) {
			PlanStep step = new PlanStep();
			steps.add(step);
			plan_thumb_view.setSteps(steps);
		}
	}

	/**
	 * Copies the formatted GVariable values into the text views and moves the chart marker. It
	 * runs once from initView and again on each base-data broadcast.
	 */
	private void updateRunData() {
		run_slope.setText(GVariable.getSlope());
		run_speed.setText(GVariable.getSpeed());

		run_time.setText(GVariable.getTime());
		run_distance.setText(GVariable.getDistance());

		run_heat.setText(GVariable.getHeat());
		run_heart.setText(GVariable.getHeart());

		plan_thumb_view.setRunningIndex(GVariable.chartIndex,
				RefreshDataTask.isFree);
	}

	/**
	 * Request 1000 is the ScenePlayActivity started from the scene button; when it returns
	 * RESULT_OK, this screen closes too.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
			this.finish();
		}
	}

	/**
	 * Returns false so the long press is not consumed; the run_end hold countdown is driven by the
	 * touch listener in onCreate.
	 */
	@Override
	public boolean onLongClick(View v) {
		if (GVariable.isXieYiTwo) {
		}
		return false;
	}

	/**
	 * Registered in onCreate and unregistered in onDestroy. Actions that open or close dialogs, or
	 * end the run after Bluetooth loss, are forwarded to receiveHandler. Display refreshes and the
	 * switch-end and error actions are handled inline.
	 */
	private class UIBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			HLog.v(TAG, "UIBroadcastReceiver", "action=" + action);
			if (action.equals("com.zalvavex.phone.run.run.base.data")) {
				updateRunData();
			}
			// 停止运动
			else if (action.equals("com.zalvavex.phone.run.run.end")) {
				HLog.v(TAG, "UIBroadcastReceiver", "RUN_END");
				// A run-end broadcast takes the same path as a stop press, message 1, which pauses
				// the run and shows SportOverDialog.
				receiveHandler.sendEmptyMessage(1);
			}
			// 启停键按下
			else if (action.equals("com.zalvavex.run.start.switch")) {
				HLog.v(TAG, "UIBroadcastReceiver", "ACTION_START_SWITCH");

				// 如果在场景中接收不了启停退出到一启停双击时退出到精简窗口取消启停指令
				if (!GVariable.isInScene) {
					// 暂停运动
					if (GVariable.cmdStartStop) {
						// While not in a scene, cmdStartStop picks message 1, which pauses with
						// the dialog, or message 2, which dismisses the dialog and resumes; inside
						// a scene the press is ignored.
						receiveHandler.sendEmptyMessage(1);
					} else {
						receiveHandler.sendEmptyMessage(2);
					}

				}

			}
			// 启停键按下
			else if (action.equals("com.zalvavex.run.start.switch.end")) {
				HLog.v(TAG, "UIBroadcastReceiver", "ACTION_START_SWITCH");

				// Unlike run-end, this action finishes without asking: it pauses, sends the upload
				// broadcast and closes.
				GVariable.isRunning = false;
				GVariable.runState = 160;
				Intent intent2 = new Intent(
						"com.zalvavex.phone.run.upload.run.data");
				PlanDetail planDetail2 = getIntent().getParcelableExtra(
						"planDetail");
				if (planDetail2 != null) {
					intent2.putExtra("channelId", planDetail2.getId());
				}
				sendBroadcast(intent2);

				RunningActivity.this.finish();
			}
			else if (action.equals("com.zalvavex.receive.speed")) {
				HLog.v(TAG, "UIBroadcastReceiver", "ACTION_RECEIVE_SPEED");
				// Speed is shown in blue using the formatted getSpeed() text; slope is shown in
				// green as the raw integer.
				setBigSpeedSlope(true, GVariable.getSpeed());
			} else if (action.equals("com.zalvavex.receive.slope")) {
				HLog.v(TAG, "UIBroadcastReceiver", "ACTION_RECEIVE_SLOPE");
				setBigSpeedSlope(false, String.valueOf(GVariable.slope));
			} else if (action.equals("com.zalvavex.run.error")) {
				// 如果在场景中接收不了安全键
				HLog.v(TAG, "UIBroadcastReceiver", "ACTION_TREADMILL_ERROR");
				// Inside a scene any error just closes this screen. Otherwise a zero fault code is
				// ignored, and a nonzero one pauses the run and opens FaultDialog. Its ok clears
				// faultCode before finishing, so a later countdown is not halted by the fault
				// check.
				if (!GVariable.isInScene) {
					if (GVariable.faultCode == 0) {
					} else {
						GVariable.isRunning = false;
						GVariable.runState = 160;
						FaultDialog dialog = new FaultDialog(
								RunningActivity.this, GVariable.faultCode,
								new FaultDialog.ClickListener() {
									@Override
									public void ok() {
										GVariable.faultCode = 0;
										RunningActivity.this.finish();
									}
								});
						dialog.show();
					}
				} else {
					RunningActivity.this.finish();
				}
			}

			/***** 蓝牙断开连接 ***/
			else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// Only STATE_OFF acts; other states, and the -1 default when the extra is absent,
				// do nothing.
				switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
				case BluetoothAdapter.STATE_OFF:
					receiveHandler.sendEmptyMessage(3);
					HLog.e(TAG, "UIBroadcastReceiver", "STATE_OFF/蓝牙关闭");
					break;
				}
			}
			else if ("com.zalvavex.bluetooth.run.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				// A GATT disconnect and the adapter turning off both end the run through message
				// 3.
				receiveHandler.sendEmptyMessage(3);
				HLog.e(TAG, "UIBroadcastReceiver", "ACTION_GATT_DISCONNECTED/蓝牙断开");
			}
		}

	}

	/**
	 * 接收各类消息的Handler
	 */
	private static class ReceiveHandler extends Handler {

		/**
		 * Weakly held activity. Message 1 pauses the run with the dialog, message 2 resumes it,
		 * and message 3 ends the run after a Bluetooth loss.
		 */
		WeakReference<RunningActivity> mWeakReference;

		public ReceiveHandler(RunningActivity activity) {
			mWeakReference = new WeakReference<RunningActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			final RunningActivity activity = mWeakReference.get();

			// 启停
			if (msg.what == 1) {
				// The dialog is built once; later presses re-show it only if it is hidden, and
				// both paths pause the run.
				if (activity.sportOverDialog == null) {
					activity.sportOverDialog = new SportOverDialog(activity,
							new SportOverDialog.OverListener() {
								public void onEnd() {
									GVariable.isRunning = false;
									GVariable.runState = 160;
									Intent intent = new Intent(
											"com.zalvavex.phone.run.upload.run.data");
									PlanDetail planDetail = activity
											.getIntent()
											.getParcelableExtra(
													"planDetail");
									if (planDetail != null) {
										intent.putExtra("channelId",
												planDetail.getId());
									}
									activity.sendBroadcast(intent);
									// RESULT_OK is set before finishing so that a caller which
									// started this activity for a result receives it.
									activity.setResult(Activity.RESULT_OK);
									activity.finish();
								}

								public void onContinue() {
									GVariable.isRunning = true;
									GVariable.runState = 64;
								}
							});
					activity.sportOverDialog.show();
					GVariable.isRunning = false;
					GVariable.runState = 160;
				} else {
					if (!activity.sportOverDialog.isShowing()) {
						activity.sportOverDialog.show();
					}
					GVariable.isRunning = false;
					GVariable.runState = 160;
				}
			}
			// 继续
			else if (msg.what == 2) {
				// Resuming happens whether or not a dialog exists; cancel is called only on a
				// dialog that is showing.
				if (activity.sportOverDialog != null) {
					if (activity.sportOverDialog != null
							&& activity.sportOverDialog.isShowing()) {
						activity.sportOverDialog.cancel();
					}
				}
				GVariable.isRunning = true;
				GVariable.runState = 64;
			}
			// 蓝牙异常
			else if (msg.what == 3) {
				// runState is set to 0 here rather than the 160 used for a user pause. The run
				// then uploads and closes without asking.
				GVariable.isRunning = false;
				GVariable.runState = 0;
				Intent intent = new Intent("com.zalvavex.phone.run.upload.run.data");
				PlanDetail planDetail = activity.getIntent()
						.getParcelableExtra("planDetail");
				if (planDetail != null) {
					intent.putExtra("channelId", planDetail.getId());
				}
				activity.sendBroadcast(intent);
				activity.setResult(Activity.RESULT_OK);
				activity.finish();
			}
		}
	}

	/**
	 * Dispatches taps on the scene, small-window, stop, slope and speed buttons and on the
	 * countdown text; the countdown text matches no case, so tapping it does nothing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		// 场景
		case R.id.button_scene:
			HLog.e(TAG, "button_scene", " ");
			SelectSceneDampingModeDialog selectSceneDampingModeDialog = new SelectSceneDampingModeDialog(
					RunningActivity.this);
			selectSceneDampingModeDialog.show();
			selectSceneDampingModeDialog
					.setListener(new SelectSceneDampingModeDialog.SelectListener() {
						@Override
						public void onScene(int res) {
							Intent intent = new Intent(RunningActivity.this,
									ScenePlayActivity.class);
							intent.putExtra("resId", res);
							// The same planDetail is forwarded, so an upload from the scene can
							// carry the same channel.
							intent.putExtra("planDetail", (PlanDetail) getIntent().getParcelableExtra("planDetail"));
							RunningActivity.this.startActivityForResult(intent,
									1000);
						}

						@Override
						public void onDamping() {

						}
					});
			break;
		// 小窗口
		case R.id.button_small_window:
			HLog.e(TAG, "button_small_window", " ");
			// The service is started before the window-state broadcast is sent; onDestroy stops it
			// again.
			startService(new Intent(this, RunningService.class));
			Intent intent = new Intent("com.hk.phone.run.switch.running.win.state");
			sendBroadcast(intent);

			break;
		// 停止
		case R.id.run_end:

			// When isXieYiTwo is set, a tap does nothing; ending then takes the hold countdown
			// from the touch listener.
			if (!GVariable.isXieYiTwo) {
				SportEndDialog sportEndDialog = new SportEndDialog(this,
						new SportEndDialog.EndListener() {
							public void onEnd() {
								Intent intent = new Intent(
										"com.zalvavex.phone.run.upload.run.data");
								PlanDetail planDetail = getIntent()
										.getParcelableExtra(
												"planDetail");
								if (planDetail != null) {
									intent.putExtra("channelId",
											planDetail.getId());
								}
								sendBroadcast(intent);
								RunningActivity.this.finish();
							}

							public void onContinue() {
								GVariable.isRunning = true;
								GVariable.runState = 64;
							}
						});
				sportEndDialog.show();
				GVariable.isRunning = false;
				GVariable.runState = 160;
			}
			break;
		// 坡度+
		case R.id.slope_add:
			HLog.e(TAG, "slope_add", " ");
			// After a long-press repeat, one following click is swallowed and the flag is reset.
			if (haveLongClick) {
				haveLongClick = false;
				break;
			}
			// Slope stays within 0 to GVariable.MAX_SLOPE; a tap at either bound changes nothing.
			if (GVariable.slope < GVariable.MAX_SLOPE) {
				GVariable.slope++;
				run_slope.setText(GVariable.slope + "");
				setBigSpeedSlope(false, String.valueOf(GVariable.slope));
			}
			break;
		// 坡度-
		case R.id.slope_reduce:
			HLog.e(TAG, "slope_reduce", " ");
			if (haveLongClick) {
				haveLongClick = false;
				break;
			}
			if (GVariable.slope > 0) {
				GVariable.slope--;
				run_slope.setText(GVariable.slope + "");
				setBigSpeedSlope(false, String.valueOf(GVariable.slope));
			}
			break;
		// 速度+
		case R.id.speed_add:
			if (haveLongClick) {
				haveLongClick = false;
				break;
			}
			// Each speed change reschedules message 100 for 300 ms later, so rapid taps send one
			// command. For example, three taps 100 ms apart send once, 300 ms after the last tap.
			if (GVariable.speed < GVariable.MAX_SPEED) {
				GVariable.speed++;

				// Stays true until message 200 clears it, 200 ms after the speed is sent.
				GVariable.isOperationCmd = true;
				operationHandler.removeMessages(100);
				operationHandler.sendEmptyMessageDelayed(100, 300);

				run_speed.setText(GVariable.getSpeed());
				setBigSpeedSlope(true, GVariable.getSpeed());
				plan_thumb_view.setSpeed(GVariable.speed);
			}
			break;
		// 速度-
		case R.id.speed_reduce:
			if (haveLongClick) {
				haveLongClick = false;
				break;
			}
			if (GVariable.speed > GVariable.MIN_SPEED) {
				GVariable.speed--;
				GVariable.isOperationCmd = true;
				operationHandler.removeMessages(100);
				operationHandler.sendEmptyMessageDelayed(100, 300);
				run_speed.setText(GVariable.getSpeed());
				setBigSpeedSlope(true, GVariable.getSpeed());
				plan_thumb_view.setSpeed(GVariable.speed);
			}
			break;
		}
	}

	/**
	 * Central queue for four jobs: the 50 ms auto-repeat keyed by button id, the debounced speed
	 * send (100, then 200), the run_end hold countdown (101 to 104), and message 0, which stops a
	 * repeat.
	 */
	private static class OperationHandler extends Handler {
		WeakReference<RunningActivity> mWeakReference;

		public OperationHandler(RunningActivity activity) {
			mWeakReference = new WeakReference<RunningActivity>(activity);
		}

		public void handleMessage(Message msg) {

			final RunningActivity activity = mWeakReference.get();

			switch (msg.what) {
			case 200:
				GVariable.isOperationCmd = false;
				break;
			// Each repeat step checks the bound and haveLongClick, then requeues itself 50 ms
			// later. For example, slope 5 with a maximum of 15 reaches 15 after ten steps, about
			// 500 ms after the initial 200 ms delay.
			case R.id.slope_add:
				if (GVariable.slope < GVariable.MAX_SLOPE
						&& activity.haveLongClick) {
					GVariable.slope++;
					GVariable.isOperationCmd = true;
					activity.run_slope.setText(GVariable.slope + "");
					activity.setBigSpeedSlope(false,
							String.valueOf(GVariable.slope));
					activity.operationHandler.sendEmptyMessageDelayed(
							msg.what, 50);
				}
				break;
			case R.id.slope_reduce:
				if (GVariable.slope > 0 && activity.haveLongClick) {
					GVariable.slope--;
					GVariable.isOperationCmd = true;
					activity.run_slope.setText(GVariable.slope + "");
					activity.setBigSpeedSlope(false,
							String.valueOf(GVariable.slope));
					activity.operationHandler.sendEmptyMessageDelayed(
							msg.what, 50);
				}
				break;
			case R.id.speed_add:
				if (GVariable.speed < GVariable.MAX_SPEED
						&& activity.haveLongClick) {
					GVariable.speed++;
					GVariable.isOperationCmd = true;

					// Every repeat step pushes the speed send back, so the value goes out 300 ms
					// after the repeat stops.
					activity.operationHandler.removeMessages(100);
					activity.operationHandler.sendEmptyMessageDelayed(100, 300);

					activity.run_speed.setText(GVariable.getSpeed());

					activity.setBigSpeedSlope(true, GVariable.getSpeed());
					activity.plan_thumb_view.setSpeed(GVariable.speed);
					activity.operationHandler
							.sendEmptyMessageDelayed(msg.what, 50);
				}
				break;
			case R.id.speed_reduce:
				if (GVariable.speed > GVariable.MIN_SPEED
						&& activity.haveLongClick) {
					GVariable.speed--;
					GVariable.isOperationCmd = true;

					activity.operationHandler.removeMessages(100);
					activity.operationHandler.sendEmptyMessageDelayed(100, 300);

					activity.run_speed.setText(GVariable.getSpeed());
					activity.setBigSpeedSlope(true, GVariable.getSpeed());
					activity.plan_thumb_view.setSpeed(GVariable.speed);
					activity.operationHandler
							.sendEmptyMessageDelayed(msg.what, 50);
				}
				break;

			case 0:
				activity.haveLongClick = false;
				HLog.e(activity.TAG, "stopOperationHandler", "stopOperationHandler");
				break;

			// Acts only with isXieYiTwo. It sends the current speed, or 0 when the run is not
			// running or a fault is set. The last byte is sendSpeed XORed with the first byte; for
			// example, 0x14 gives 0xBD.
			case 100:
				if (GVariable.isXieYiTwo) {
					byte sendSpeed = (byte) GVariable.speed;
					if (GVariable.isRunning) {
						if (GVariable.faultCode != 0) {
							sendSpeed = 0;
						}
					} else {
						sendSpeed = 0;
					}
					byte c = (byte) (sendSpeed ^ 0xA9);
					byte[] strvalue = { (byte) 0xA9, 1, 1, sendSpeed, c };
					if (GVariable.bluetoothLeService != null) {
						GVariable.bluetoothLeService.WriteValue(strvalue);
					}
					// Message 200 clears isOperationCmd 200 ms after the send.
					activity.operationHandler.sendEmptyMessageDelayed(200, 200);
				}
				break;

			case 101:
				activity.text_big_speed_slope.setText("3");
				activity.text_big_speed_slope.setVisibility(View.VISIBLE);
				activity.text_big_speed_slope.setTextColor(activity
						.getResources().getColor(R.color.blue_text));
				activity.operationHandler.sendEmptyMessageDelayed(102, 300);
				break;
			case 102:
				activity.text_big_speed_slope.setText("2");
				activity.operationHandler.sendEmptyMessageDelayed(103, 300);
				break;
			case 103:
				// Unlike 101 and 102, this step goes through setBigSpeedSlope, which also
				// schedules the hide after 800 ms, so the text is hidden before 104 fires at 1000
				// ms.
				activity.setBigSpeedSlope(true, "1");
				activity.operationHandler.sendEmptyMessageDelayed(104, 1000);
				break;
			// The last hold step ends the run for isXieYiTwo: it pauses, writes the stop command,
			// sends the upload broadcast and finishes.
			case 104:
				if (GVariable.isXieYiTwo) {
					GVariable.isRunning = false;
					GVariable.runState = 160;
					if (GVariable.bluetoothLeService != null) {
						byte c = 11;
						byte[] strvalue = { (byte) 0xA9, (byte) 0xA3, 1, 0, c };
						GVariable.bluetoothLeService.WriteValue(strvalue);
					}
					Intent intent2 = new Intent(
							"com.zalvavex.phone.run.upload.run.data");
					PlanDetail planDetail2 = activity.getIntent()
							.getParcelableExtra("planDetail");
					if (planDetail2 != null) {
						intent2.putExtra("channelId", planDetail2.getId());
					}
					activity.sendBroadcast(intent2);
					activity.finish();
				}
				break;
			}
		}

	}

	/**
	 * While the countdown is visible, key events that match either action test are consumed, so
	 * back cannot leave during the countdown.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// 判断是keyup 还是 keydown
		HLog.e(TAG, "KEYCODE_BACK", "dispatchKeyEvent=" + event.getAction());
		if ((event.getAction() == 4 || event.getAction() == KeyEvent.ACTION_UP)
				&& tv_count_down.getVisibility() == View.VISIBLE) {
			/** 倒计时不响应返回按键 **/
			return true;
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Any message hides the big text; setBigSpeedSlope only ever sends what 1.
	 */
	private Handler bigTextHandler = new Handler() {
		public void handleMessage(Message msg) {
			text_big_speed_slope.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * The big overlay shows speed in blue and slope in green. Re-arming the 800 ms hide on every
	 * call keeps the text visible until 800 ms after the last change.
	 */
	private void setBigSpeedSlope(boolean isSpeed, String text) {
		text_big_speed_slope.setText(text);
		text_big_speed_slope.setVisibility(View.VISIBLE);
		if (isSpeed) {
			text_big_speed_slope.setTextColor(getResources().getColor(
					R.color.blue_text));
		} else {
			text_big_speed_slope.setTextColor(getResources().getColor(
					R.color.them_green));
		}

		bigTextHandler.removeMessages(1);
		bigTextHandler.sendEmptyMessageDelayed(1, 800);

	}

	/**
	 * The actions listed here must match the ones onReceive checks; an action missing here is
	 * never delivered.
	 */
	private void registerUIReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zalvavex.phone.run.run.end");
		filter.addAction("com.zalvavex.phone.run.run.base.data");
		filter.addAction("com.zalvavex.run.start.switch");
		filter.addAction("com.zalvavex.run.start.switch.end");
		filter.addAction("com.zalvavex.run.error");

		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction("com.zalvavex.bluetooth.run.ACTION_GATT_DISCONNECTED");

		filter.addAction("com.zalvavex.receive.speed");
		filter.addAction("com.zalvavex.receive.slope");

		mBTReceiver = new UIBroadcastReceiver();
		registerReceiver(mBTReceiver, filter);
	}

	private void unregisterUIReceiver() {
		// The null check covers an unregister attempted before registration ever happened.
		if (mBTReceiver != null) {
			unregisterReceiver(mBTReceiver);
		}
	}

	/**
	 * Reads the voice-notice rate and its type. Rates below 1 keep one decimal, so 0.5 gives
	 * "0.5"; others are truncated to an integer, so 5.9 gives "5".
	 */
	private void setVoice() {
		int Voice_Notice_Rate_Set_Type = PreferenceUtil.getInt(this,
				"Voice_Notice_Rate_Set_Type", 1);
		float Voice_Notice_Rate_Set = PreferenceUtil.getFloat(this,
				"Voice_Notice_Rate_Set", 5.0f);
		DecimalFormat df = new DecimalFormat("0.0");
		String reportRate = "5";
		if (Voice_Notice_Rate_Set < 1.0f) {
			reportRate = df.format(Voice_Notice_Rate_Set);
		} else {
			reportRate = String.valueOf((int) Voice_Notice_Rate_Set);
		}
		switch (Voice_Notice_Rate_Set_Type) {
		default:
			break;
		}
	}
}
