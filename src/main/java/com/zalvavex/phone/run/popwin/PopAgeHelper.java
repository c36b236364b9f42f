/*
 * Shows a bottom popup with wheel pickers for a weight given as a whole part and a tenths digit,
 * and reports the chosen values to a listener when OK is pressed. The constructor inflates the
 * layout, builds the wheel data and attaches the wheels. Each change on the first two wheels
 * refreshes mCurrentHeight and mCurrentGeWei, which OK then passes on together with the current
 * type. setType changes only the title and the type echoed back, and setCurrentPos moves the first
 * wheel to a given value.
 */
package com.zalvavex.phone.run.popwin;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.view.timepicker.OnWheelChangedListener;
import com.zalvavex.phone.run.view.timepicker.WheelView;
import com.zalvavex.phone.run.view.timepicker.adapter.ArrayWheelAdapter;

import java.util.Calendar;

public class PopAgeHelper implements View.OnClickListener, OnWheelChangedListener {

    private View view;
    private PopupWindow pop;
    private Context context;

    /**
     * The popup is created focusable, full width and as tall as its content. setUpViews must run
     * after inflation because it looks up the wheels inside view.
     */
    public PopAgeHelper(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        view = inflater.inflate(R.layout.pop_picker_age, null);
        pop = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
        initPop();
        ImageView btnCancel = (ImageView) view.findViewById(R.id.btnCancel);
        ImageView btnOK = (ImageView) view.findViewById(R.id.btnOK);
        btnCancel.setOnClickListener(this);
        btnOK.setOnClickListener(this);
        pop_title = (TextView) view.findViewById(R.id.pop_title);
        setUpViews(view);
    }

    /**
     * Focus, outside touches and a non-null background together let a tap outside the popup close
     * it. The resize mode lets the window shrink when a soft keyboard opens.
     */
    private void initPop() {
        pop.setAnimationStyle(android.R.style.Animation_InputMethod);
        pop.setFocusable(true);
        pop.setOutsideTouchable(true);
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private TextView pop_title;

    /**
     * 1 selects the target-weight title and any other value the weight-input title. The value
     * itself is passed back unchanged to onHeight.
     */
    private int type = 0;

    public void setType(int type) {
        this.type = type;
        if (type == 1) {
            if (pop_title != null) {
                pop_title.setText(context.getResources().getString(R.string.set_target_weight));
            }
        } else {
            if (pop_title != null) {
                pop_title.setText(context.getResources().getString(R.string.weight_input));
            }
        }
    }

    /**
     * Changes the alpha of the whole activity window, so a value below 1 makes the activity behind
     * the popup translucent. Nothing here restores it, so a caller that lowers it must raise it
     * again, for instance in a dismiss listener.
     */
    public void backgroundAlpha(Activity activity, float bgAlpha) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = bgAlpha; // 0.0-1.0
        activity.getWindow().setAttributes(lp);
    }

    public void show(View view) {
        pop.showAtLocation(view, Gravity.BOTTOM, 0, 0);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
        pop.setOnDismissListener(onDismissListener);
    }

    private OnHeightListener onHeightListener;

    public void setOnHeightListener(OnHeightListener onHeightListener) {
        this.onHeightListener = onHeightListener;
    }

    /**
     * Receives the whole part, the tenths digit and the type from setType; wheels on 65 and .3
     * give onHeight(65, 3, type).
     */
    public interface OnHeightListener {
        void onHeight(int height, int geWei, int type);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // With no listener set, OK only closes the popup.
            case R.id.btnOK:
                pop.dismiss();
                if (onHeightListener != null) {
                    onHeightListener.onHeight(mCurrentHeight, mCurrentGeWei, type);
                }
                break;
            case R.id.btnCancel:
                pop.dismiss();
                break;
            default:
                break;
        }
    }

    private WheelView mViewHeight;
    private WheelView mViewGewei;
    private WheelView mViewDay;

    /**
     * Starting value until setUpViews reads the wheel; updateHeight then replaces it with the
     * value at the wheel's current item.
     */
    protected int mCurrentHeight = 60;
    protected int mCurrentGeWei = 0;
    protected String[] mHeightData;
    protected int[] mHeightIntData;
    protected String[] mGeWeiData;
    protected int[] mGeWeiIntData;
    protected String[] mDayData;
    protected int[] mDayIntData;

    /**
     * First wheel: 100 whole values from 5 to 104, where index i holds i + 5. Second wheel: the
     * digits 0 to 9, shown as ".0 kg" to ".9 kg". The third wheel gets 12 entries with values 0 to
     * 11.
     */
    private void initHeightData() {
        Calendar.getInstance();
        mHeightData = new String[100];
        mHeightIntData = new int[100];
        mGeWeiData = new String[10];
        mGeWeiIntData = new int[10];
        mDayData = new String[12];
        mDayIntData = new int[12];

        int i = 0;
        for (i = 0; i < mHeightData.length; i++) {
            mHeightData[i] = (i + 5) + "";
            mHeightIntData[i] = i + 5;
        }

        for (i = 0; i < mGeWeiData.length; i++) {
            mGeWeiData[i] = "." + i + " kg";
            mGeWeiIntData[i] = i;
        }

        for (i = 0; i < mDayData.length; i++) {
            mDayData[i] = "." + i + " kg";
            mDayIntData[i] = i;
        }
    }

    /**
     * Each wheel is non-cyclic, shows seven rows and reports changes to onChanged. The closing
     * updateHeight call syncs the stored values with the wheels' starting positions.
     */
    private void setUpViews(View view) {

        initHeightData();

        mViewHeight = (WheelView) view.findViewById(R.id.id_height);
        mViewHeight.setCyclic(false);
        mViewHeight.addChangingListener(this);
        ArrayWheelAdapter<String> heightAdapter = new ArrayWheelAdapter<String>(context, mHeightData);
        heightAdapter.setTextSize(15);
        mViewHeight.setViewAdapter(heightAdapter);
        mViewHeight.setVisibleItems(7);

        mViewGewei = (WheelView) view.findViewById(R.id.id_gewei);
        mViewGewei.setCyclic(false);
        mViewGewei.addChangingListener(this);
        ArrayWheelAdapter<String> geWeiAdapter = new ArrayWheelAdapter<String>(context, mGeWeiData);
        geWeiAdapter.setTextSize(15);
        mViewGewei.setViewAdapter(geWeiAdapter);
        mViewGewei.setVisibleItems(7);

        mViewDay = (WheelView) view.findViewById(R.id.id_day);
        mViewDay.setCyclic(false);
        mViewDay.addChangingListener(this);
        ArrayWheelAdapter<String> dayAdapter = new ArrayWheelAdapter<String>(context, mDayData);
        dayAdapter.setTextSize(15);
        mViewDay.setViewAdapter(dayAdapter);
        mViewDay.setVisibleItems(7);

        updateHeight();
    }

    /**
     * Finds the wheel index for a whole value by scanning the table, so 65 gives index 60. A value
     * outside 5 to 104 matches nothing and moves the wheel to index 0, which shows 5.
     */
    public void setCurrentPos(int height) {
        int position = 0;
        for (int i = 0; i < mHeightIntData.length; i++) {
            if (height == mHeightIntData[i]) {
                position = i;
            }
        }
        if (null != mViewHeight) {
            mViewHeight.setCurrentItem(position);
        }
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // Changes on the third wheel are ignored, so they never alter the values passed to
        // onHeight.
        if (wheel == mViewHeight || wheel == mViewGewei) {
            updateHeight();
        }
    }

    /**
     * Reads both wheel positions and looks up their values. An out-of-range index is caught and
     * logged, and any value not yet assigned keeps its previous content.
     */
    private void updateHeight() {
        try {
            int pCurrent = mViewHeight.getCurrentItem();
            mCurrentHeight = mHeightIntData[pCurrent];
            int geCurrent = mViewGewei.getCurrentItem();
            mCurrentGeWei = mGeWeiIntData[geCurrent];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
