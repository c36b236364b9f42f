/*
 * Keeps a small draggable overlay view on screen for as long as the service lives. onCreate
 * inflates the view, attaches the touch and click listeners, adds the view to the WindowManager
 * and registers a receiver. Dragging moves the window by recomputing its layout position from raw
 * touch coordinates. A tap without a drag hides the inner layout, and a SWITCH_RUNNING_WIN_STATE
 * broadcast makes it visible again. onDestroy unregisters the receiver and removes the window.
 */
package com.zalvavex.phone.run.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.util.OtherUtils;

public class RunningService extends Service implements View.OnClickListener {

    public static final String SWITCH_RUNNING_WIN_STATE = "com.hk.phone.run.switch.running.win.state";
    private final String TAG = getClass().getSimpleName();
    private LinearLayout layout_running_service;
    private View view;
    private WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
    private WindowManager wm = null;
    private float x = 0;
    private float y = 0;
    /**
     * Converted from 25 dp and subtracted from raw Y while dragging, because raw coordinates
     * include the status bar but the window's y is placed below it.
     */
    private int status_bar_height;
    private float mTouchStartX;
    private float mTouchStartY;

    private MoveButtonReceiver mMoveButtonReceiver;
    @Override
    public void onCreate() {
        status_bar_height= OtherUtils.dip2px(getApplication(),25);
        view = LayoutInflater.from(this).inflate(
                R.layout.running_service, null);
        layout_running_service = (LinearLayout) view
                .findViewById(R.id.layout_running_service);
        layout_running_service.setOnClickListener(this);
        layout_running_service.setOnTouchListener(mOnTouchListener);
        createView();
        registerReceiver();
        // The static instance is assigned only after the window and receiver are set up.
        instance=this;
    }

    private static RunningService instance;

    public static RunningService instance() {
        return instance;
    }

    private void createView() {
        wm = (WindowManager) getApplicationContext().getSystemService(
                Context.WINDOW_SERVICE);
        // An overlay window (system alert before API 26) needs the overlay permission.
        // FLAG_NOT_FOCUSABLE leaves key input and focus with the app underneath.
        wmParams.type = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT; // 设置window type
        wmParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // With LEFT|TOP gravity, x and y are pixel offsets from the top-left corner, which is what
        // updateViewPosition writes.
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        // 以屏幕左上角为原点，设置x、y初始值，相对于gravity
        wmParams.x = 200;
        wmParams.y = 0;
        // 设置悬浮窗口长宽数据
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.format = PixelFormat.RGBA_8888;
        wm.addView(view, wmParams);
    }

    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        private boolean isMove = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false lets the view's own click handling see the gesture. Only an
            // ACTION_UP after a move returns true, which consumes the up event so a drag does not
            // also count as a tap and hide the layout.
            boolean r=false;
            x = event.getRawX();
            y = event.getRawY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mTouchStartX = event.getX();
                    // Records where inside the view the finger landed, plus the status bar height,
                    // so the view keeps the same offset under the finger while it moves.
                    mTouchStartY = event.getY() + status_bar_height;
                    isMove = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    updateViewPosition();
                    isMove = true;
                    break;
                case MotionEvent.ACTION_UP:
                    updateViewPosition();
                    mTouchStartX = mTouchStartY = 0;
                    r=isMove;
                    break;
                default:
                    break;
            }

            return r;
        }
    };

    private void updateViewPosition() {
        // Example: raw Y 500, touch Y inside the view 20 and a status bar of 75 px give a window y
        // of 405.
        wmParams.x = (int) (x - mTouchStartX);
        wmParams.y = (int) (y - mTouchStartY);
        wm.updateViewLayout(view, wmParams);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_running_service:
                layout_running_service.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered before the view is removed, so a late broadcast cannot
        // touch a view that has been detached.
        unregisterReceiver();
        wm.removeView(view);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(SWITCH_RUNNING_WIN_STATE);
        mMoveButtonReceiver = new MoveButtonReceiver();
        // Registered on the application context, and unregistered on it in onDestroy, so
        // registration and removal go through the same context.
        getApplicationContext().registerReceiver(mMoveButtonReceiver, filter);
    }
    private void unregisterReceiver() {
        if (mMoveButtonReceiver != null) {
            getApplication().unregisterReceiver(mMoveButtonReceiver);
        }
    }
    private class MoveButtonReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A null action would throw here, since equals is called on the action.
            if (action.equals(SWITCH_RUNNING_WIN_STATE)) {
                layout_running_service.setVisibility(View.VISIBLE);
            }

        }
    }
}
