/*
 * Plays a looping scenery video from a raw resource while showing the run figures kept in
 * GVariable, and lets the user step slope and speed up or down. A tap changes a value once. A long
 * press posts the button id to OperationHandler, which keeps stepping and reposting while
 * haveLongClick stays true; the touch listener clears that flag on release or when the finger
 * drifts. UIBroadcastReceiver either refreshes the figures directly or turns broadcasts into
 * message codes 1 to 3 for ReceiveHandler, which shows the end dialog, resumes the run, or closes
 * the screen. GVariable.isInScene is set in onCreate and cleared in onDestroy, while the dialogs
 * and handlers toggle GVariable.isRunning.
 */
package com.zalvavex.phone.run.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.bean.PlanDetail;
import com.zalvavex.phone.run.config.GVariable;
import com.zalvavex.phone.run.dialog.FaultDialog;
import com.zalvavex.phone.run.dialog.SportEndDialog;
import com.zalvavex.phone.run.util.HLog;

import java.lang.ref.WeakReference;

public class ScenePlayActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Log tag for this screen, also read by OperationHandler through its activity reference.
     */
    private final String TAG = this.getClass().getSimpleName();

    private VideoView videoview_content;

    private TextView run_time;
    private TextView run_distance;
    private TextView run_heat;
    private TextView run_heart;
    private TextView run_speed;
    private TextView run_slope;
    private SportEndDialog sportEndDialog;
    /**
     * Gate for auto-repeat: mLongClick sets it, OperationHandler keeps reposting only while it is
     * true, and it is cleared on ACTION_UP, on a drag beyond 40 px, or by message 0.
     */
    private boolean haveLongClick = false;

    /**
     * Held so onDestroy can unregister the same receiver instance that registerUIReceiver created.
     */
    private UIBroadcastReceiver mBTReceiver;
    private OperationHandler operationHandler;
    private ReceiveHandler receiveHandler;

    /**
     * 触屏事件
     * 建立这个Listener是为了 不让videoView响应 点击事件
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true consumes every touch on the video view, so VideoView never gets taps
            // to show its controller or pause. Any other view returns false and handles the event
            // normally.
            switch (v.getId()) {
                case R.id.videoview_content:
                    return true;
            }
            return false;
        }
    };
    /**
     * 长触控事件
     */
    private View.OnLongClickListener mLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Raises the repeat flag and clears pending repeats for all four buttons first, so
            // only one repeat chain runs at a time. The first repeated step comes 200 ms later,
            // with the button id as message what.
            haveLongClick = true;
            operationHandler.removeMessages(R.id.slope_add);
            operationHandler.removeMessages(R.id.slope_reduce);
            operationHandler.removeMessages(R.id.speed_add);
            operationHandler.removeMessages(R.id.speed_reduce);
            operationHandler.sendEmptyMessageDelayed(v.getId(), 200);
            // Returning false leaves the long press unconsumed, so Android still delivers onClick
            // on release, which adds one more single step.
            return false;
        }
    };

    /**
     * Raw screen coordinates of the last ACTION_DOWN on a control button, used as the origin for
     * the drift check on ACTION_MOVE.
     */
    private float actionDownPosX = 0.0f;
    private float actionDownPosY = 0.0f;

    /**
     * 触屏事件
     * 滑动超过控制键范围 取消长按的动作
     */
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(android.view.View v, android.view.MotionEvent event) {
            if (v.getId() == R.id.slope_add || v.getId() == R.id.slope_reduce || v.getId() == R.id.speed_add
                    || v.getId() == R.id.speed_reduce) {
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
                        // Manhattan distance from the press point. For example, 25 px across plus
                        // 20 px down gives 45, which is over 40, so the repeat stops at its next
                        // check.
                        if (moveX + moveY > 40) {
                            haveLongClick = false;
                        }
                        break;
                }
            }
            // Always false, so the buttons still run their own click and long-click detection
            // after this listener has looked at the event.
            return false;
        }
    };


    /**
     * Any message hides the big overlay number; setBigSpeedSlope only ever posts what 1 to it.
     */
    private Handler bigTextHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            text_big_speed_slope.setVisibility(View.INVISIBLE);
        }
    };

    private TextView text_big_speed_slope;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Global marker that the scene screen is open, cleared again in onDestroy.
        GVariable.isInScene = true;
        setContentView(R.layout.activity_scene_play);

        // Both handlers must exist before listeners or the receiver can fire, because those post
        // to them without null checks.
        operationHandler = new OperationHandler(this);
        receiveHandler = new ReceiveHandler(this);

        ImageView button_back = (ImageView) findViewById(R.id.button_back);
        button_back.setOnClickListener(this);

        videoview_content = (VideoView) findViewById(R.id.videoview_content);
        videoview_content.setOnTouchListener(touchListener);

        //跑步界面中间的文本
        run_time = (TextView) findViewById(R.id.run_time);
        run_distance = (TextView) findViewById(R.id.run_distance);
        run_heat = (TextView) findViewById(R.id.run_heat);
        run_heart = (TextView) findViewById(R.id.run_heart);
        run_speed = (TextView) findViewById(R.id.run_speed);
        run_slope = (TextView) findViewById(R.id.run_slope);

        //初始化控制键
        Button run_end = (Button) findViewById(R.id.run_end);
        Button slope_add = (Button) findViewById(R.id.slope_add);
        Button slope_reduce = (Button) findViewById(R.id.slope_reduce);
        Button speed_add = (Button) findViewById(R.id.speed_add);
        Button speed_reduce = (Button) findViewById(R.id.speed_reduce);

        run_end.setOnClickListener(this);
        slope_add.setOnClickListener(this);
        slope_reduce.setOnClickListener(this);
        speed_add.setOnClickListener(this);
        speed_reduce.setOnClickListener(this);

        //中间显示的大数字
        text_big_speed_slope = (TextView) findViewById(R.id.text_big_speed_slope);

        slope_add.setOnLongClickListener(mLongClick);
        slope_reduce.setOnLongClickListener(mLongClick);
        speed_add.setOnLongClickListener(mLongClick);
        speed_reduce.setOnLongClickListener(mLongClick);

        slope_add.setOnTouchListener(mOnTouchListener);
        slope_reduce.setOnTouchListener(mOnTouchListener);
        speed_add.setOnTouchListener(mOnTouchListener);
        speed_reduce.setOnTouchListener(mOnTouchListener);

        // The video comes from a raw resource id passed as the "resId" extra, falling back to
        // sence_shanlu when the extra is missing.
        initScene(getIntent().getIntExtra("resId", R.raw.sence_shanlu));
        // Fills the figures once at start, before the first base-data broadcast arrives.
        updateRunData();
        registerUIReceiver();
    }

    @Override
    protected void onDestroy() {
        GVariable.isInScene = false;
        // Drops pending auto-repeat steps so none runs after the screen is gone.
        operationHandler.removeCallbacksAndMessages(null);
        unregisterUIReceiver();
        super.onDestroy();
    }

    /**
     * Copies the preformatted strings from the GVariable getters into the six text views. It runs
     * at start and on every base-data broadcast.
     */
    private void updateRunData() {
        run_slope.setText(GVariable.getSlope());
        run_speed.setText(GVariable.getSpeed());
        run_time.setText(GVariable.getTime());
        run_distance.setText(GVariable.getDistance());
        run_heat.setText(GVariable.getHeat());
        run_heart.setText(GVariable.getHeart());
    }

    private void initScene(int res) {
        MediaController mc = new MediaController(this);
        // The controller is attached but kept invisible, so no playback controls appear.
        mc.setVisibility(View.INVISIBLE);
        videoview_content.setMediaController(mc);
        // Builds an android.resource URI from the package name and the raw resource id so
        // VideoView can play bundled media.
        videoview_content.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + res));
        // Playback is positioned 200 ms into the clip before starting.
        videoview_content.seekTo(200);
        videoview_content.start();

        // Looping can only be set on the MediaPlayer handed over once preparation finishes, so
        // every prepared event turns it on.
        videoview_content.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                //设置循环播放
                mp.setLooping(true);
            }
        });
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 100);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                finish();
                break;
            case R.id.run_end:
                // Opening the end dialog pauses the run; onEnd asks for the run data to be
                // uploaded and closes the screen with RESULT_OK, while onContinue resumes.
                sportEndDialog = new SportEndDialog(this, new SportEndDialog.EndListener() {
                    @Override
                    public void onEnd() {
                        Intent intent = new Intent("com.zalvavex.phone.run.upload.run.data");
                        // The channel id is added only when the caller passed a "planDetail"
                        // extra, so free runs broadcast without it.
                        PlanDetail planDetail = getIntent().getParcelableExtra("planDetail");
                        if (planDetail != null) {
                            intent.putExtra("channelId", planDetail.getId());
                        }
                        sendBroadcast(intent);
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onContinue() {
                        GVariable.isRunning = true;
                    }
                });
                sportEndDialog.show();
                GVariable.isRunning = false;
                break;
            case R.id.slope_add:
                HLog.e(TAG, "slope_add", " ");
                // Slope stays within 0 to MAX_SLOPE and is shown as a plain integer, for example 5
                // becomes "6". At the limit a tap does nothing and no overlay appears.
                if (GVariable.slope < GVariable.MAX_SLOPE) {
                    GVariable.slope++;
                    run_slope.setText("" + GVariable.slope);
                    setBigSpeedSlope(false, String.valueOf(GVariable.slope));
                }
                break;
            case R.id.slope_reduce:
                HLog.e(TAG, "slope_reduce", " ");
                if (GVariable.slope > 0) {
                    GVariable.slope--;
                    run_slope.setText("" + GVariable.slope);
                    setBigSpeedSlope(false, String.valueOf(GVariable.slope));
                }
                break;
            case R.id.speed_add:
                // Speed stays within MIN_SPEED to MAX_SPEED, and both the label and the overlay
                // show it formatted through GVariable.getSpeed rather than as the raw counter.
                if (GVariable.speed < GVariable.MAX_SPEED) {
                    GVariable.speed++;
                    run_speed.setText(GVariable.getSpeed());
                    setBigSpeedSlope(true, GVariable.getSpeed());
                }
                break;
            case R.id.speed_reduce:
                if (GVariable.speed > GVariable.MIN_SPEED) {
                    GVariable.speed--;
                    run_speed.setText(GVariable.getSpeed());
                    setBigSpeedSlope(true, GVariable.getSpeed());
                }
                break;
        }
    }

    /**
     * 中间大的速度和坡度提示
     */
    private void setBigSpeedSlope(boolean isSpeed, String text) {

        /*设置提示 string*/
        text_big_speed_slope.setText(text);

        /*设置显示*/
        text_big_speed_slope.setVisibility(View.VISIBLE);

        /*设置颜色*/
        if (isSpeed) {
            // Blue marks a speed change and green a slope change, so the shared overlay tells the
            // two apart.
            text_big_speed_slope.setTextColor(getResources().getColor(R.color.blue_text));
        } else {
            text_big_speed_slope.setTextColor(getResources().getColor(R.color.them_green));
        }
        // Removing then re-sending restarts the countdown, so the overlay hides 800 ms after the
        // latest change. During a 50 ms auto-repeat it stays visible throughout and hides 800 ms
        // after the final step.
        bigTextHandler.removeMessages(1);
        bigTextHandler.sendEmptyMessageDelayed(1, 800);
    }


    private void registerUIReceiver() {
        // Listens for run end, base-data changes, the start/pause switch, fault reports, the
        // adapter turning off and GATT disconnects. UIBroadcastReceiver dispatches on these same
        // action strings.
        IntentFilter filter = new IntentFilter();
        /*Run */
        filter.addAction("com.zalvavex.phone.run.run.end"); //跑步结束
        filter.addAction("com.zalvavex.phone.run.run.base.data");//Run界面 基础数据发生变化
        filter.addAction("com.zalvavex.run.start.switch");// Run界面 开始/暂停 开关
        filter.addAction("com.zalvavex.run.error");//运行故障广播

        //蓝牙连接变化
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction("com.zalvavex.bluetooth.run.ACTION_GATT_DISCONNECTED");

        mBTReceiver = new UIBroadcastReceiver();
        // Registered in onCreate and released in onDestroy through unregisterUIReceiver, which
        // skips the call when no receiver was created.
        registerReceiver(mBTReceiver, filter);
    }

    private void unregisterUIReceiver() {
        if (mBTReceiver != null) {
            unregisterReceiver(mBTReceiver);
        }
    }


    private class UIBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each registered action is compared in turn; an action matching none of the branches
            // is ignored.
            String action = intent.getAction();
            if (action.equals("com.zalvavex.phone.run.run.base.data")) {
                HLog.v(TAG, "UIBroadcastReceiver", "RUN_BASE_DATA");

                updateRunData();
            } else if (action.equals("com.zalvavex.phone.run.run.end")) {
                HLog.v(TAG, "UIBroadcastReceiver", "RUN_END");
                // Run end becomes message 1, which shows the end dialog on the handler's turn
                // rather than inside onReceive.
                receiveHandler.sendEmptyMessage(1);
            } else if (action.equals("com.zalvavex.run.start.switch")) {
                HLog.v(TAG, "UIBroadcastReceiver", "ACTION_START_SWITCH");
                // cmdStartStop picks the direction: true shows the end dialog and pauses (1),
                // false dismisses it and resumes (2).
                if (GVariable.cmdStartStop) {
                    receiveHandler.sendEmptyMessage(1);
                } else {
                    receiveHandler.sendEmptyMessage(2);
                }
            } else if (action.equals("com.zalvavex.run.error")) {
                // A faultCode of 0 means no fault, so nothing happens. Otherwise the run stops,
                // and confirming the dialog resets the code to 0 and closes the screen.
                if (GVariable.faultCode != 0) {
                    GVariable.isRunning = false;
                    FaultDialog dialog = new FaultDialog(ScenePlayActivity.this, GVariable.faultCode,
                            new FaultDialog.ClickListener() {
                                @Override
                                public void ok() {
                                    GVariable.faultCode = 0;
                                    finish();
                                }
                            });
                    dialog.show();
                }
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // -1 is returned when the extra is missing, and it never equals STATE_OFF, so such
                // broadcasts are ignored.
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (blueState == BluetoothAdapter.STATE_OFF) {
                    receiveHandler.sendEmptyMessage(3);
                }
            } else if ("com.zalvavex.bluetooth.run.ACTION_GATT_DISCONNECTED".equals(action)) {
                // A GATT disconnect is handled the same as the adapter turning off: message 3
                // stops the run and closes the screen.
                receiveHandler.sendEmptyMessage(3);
            }
        }
    }

    /**
     * Static, and it holds the activity through a WeakReference, so queued messages do not keep a
     * finished activity reachable through the handler.
     */
    private static class ReceiveHandler extends Handler {
        WeakReference<ScenePlayActivity> mWeakReference;

        public ReceiveHandler(ScenePlayActivity activity) {
            mWeakReference = new WeakReference<ScenePlayActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final ScenePlayActivity activity = mWeakReference.get();
            if (msg.what == 1) {
                // Reuses the dialog if the button or an earlier message already made one, and
                // shows it only when it is not on screen, so repeated end broadcasts never stack
                // dialogs. The run is paused in both branches.
                if (activity.sportEndDialog == null) {
                    activity.sportEndDialog = new SportEndDialog(activity, new SportEndDialog.EndListener() {
                        @Override
                        public void onEnd() {
                            // Unlike the button's version, ending from here also clears isRunning
                            // before the upload broadcast is sent.
                            GVariable.isRunning = false;
                            Intent intent = new Intent("com.zalvavex.phone.run.upload.run.data");
                            PlanDetail planDetail = activity.getIntent().getParcelableExtra("planDetail");
                            if (planDetail != null) {
                                intent.putExtra("channelId", planDetail.getId());
                            }
                            activity.sendBroadcast(intent);
                            activity.setResult(RESULT_OK);
                            activity.finish();
                        }

                        @Override
                        public void onContinue() {
                            GVariable.isRunning = true;
                        }
                    });
                    activity.sportEndDialog.show();
                    GVariable.isRunning = false;
                } else {
                    if (!activity.sportEndDialog.isShowing()) {
                        activity.sportEndDialog.show();
                    }
                    GVariable.isRunning = false;
                }

            } else if (msg.what == 2) {
                // Message 2 cancels the end dialog if it is visible and resumes the run, even when
                // no dialog was ever created.
                if (activity.sportEndDialog != null && activity.sportEndDialog.isShowing()) {
                    activity.sportEndDialog.cancel();
                }
                GVariable.isRunning = true;
            } else if (msg.what == 3) {
                // Message 3 pauses the run and closes the screen without showing the end dialog or
                // sending an upload broadcast.
                GVariable.isRunning = false;
                activity.finish();
            }
        }
    }

    /**
     * Message what equals the id of the held button, so one switch serves all four repeat chains;
     * like ReceiveHandler it reaches the activity only through a weak reference.
     */
    private static class OperationHandler extends Handler {
        WeakReference<ScenePlayActivity> mWeakReference;

        public OperationHandler(ScenePlayActivity activity) {
            mWeakReference = new WeakReference<ScenePlayActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final ScenePlayActivity activity = mWeakReference.get();
            switch (msg.what) {
                case R.id.slope_add:
                    // Each step checks both the bound and the repeat flag, then reposts itself 50
                    // ms later. After the 200 ms start, holding for one second after the long
                    // click gives steps at 200, 250 … 1000 ms, which is 17 increments, unless the
                    // limit stops it sooner.
                    if (GVariable.slope < GVariable.MAX_SLOPE && activity.haveLongClick) {
                        GVariable.slope++;
                        activity.run_slope.setText("" + GVariable.slope);
                        activity.setBigSpeedSlope(false, String.valueOf(GVariable.slope));
                        activity.operationHandler.sendEmptyMessageDelayed(msg.what, 50);
                    }
                    break;
                case R.id.slope_reduce:
                    if (GVariable.slope > 0 && activity.haveLongClick) {
                        GVariable.slope--;
                        activity.run_slope.setText("" + GVariable.slope);
                        activity.setBigSpeedSlope(false, String.valueOf(GVariable.slope));
                        activity.operationHandler.sendEmptyMessageDelayed(msg.what, 50);
                    }
                    break;
                case R.id.speed_add:
                    // Same repeat pattern as slope, but bounded by MAX_SPEED and displayed through
                    // the formatted getSpeed string.
                    if (GVariable.speed < GVariable.MAX_SPEED && activity.haveLongClick) {
                        GVariable.speed++;
                        activity.run_speed.setText(GVariable.getSpeed());
                        activity.setBigSpeedSlope(true, GVariable.getSpeed());
                        activity.operationHandler.sendEmptyMessageDelayed(msg.what, 50);
                    }
                    break;
                case R.id.speed_reduce:
                    // Decrements stop at MIN_SPEED, not at zero as slope does.
                    if (GVariable.speed > GVariable.MIN_SPEED && activity.haveLongClick) {
                        GVariable.speed--;
                        activity.run_speed.setText(GVariable.getSpeed());
                        activity.setBigSpeedSlope(true, GVariable.getSpeed());
                        activity.operationHandler.sendEmptyMessageDelayed(msg.what, 50);
                    }
                    break;
                // What 0 clears the repeat flag, so any running chain stops at its next 50 ms
                // check instead of reposting.
                case 0:
                    HLog.e(activity.TAG, "stopOperationHandler", "stopOperationHandler");
                    activity.haveLongClick = false;
                    break;
            }
        }
    }
}
