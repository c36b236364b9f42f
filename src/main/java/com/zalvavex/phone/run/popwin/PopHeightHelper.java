/*
 * Shows a bottom-anchored popup with two wheel pickers for a value: the first wheel offers whole
 * numbers from 5 to 180 and the second offers a tenths digit shown as ".0 kg" to ".9 kg". The
 * constructor inflates the layout, configures the popup, wires the cancel and OK buttons and
 * builds both wheels. Every wheel change re-reads both selections into mCurrentHeight and
 * mCurrentGeWei. Pressing OK dismisses the popup and passes those two values, together with the
 * type chosen by setType, to the registered OnHeightListener.
 */
package com.zalvavex.phone.run.popwin;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.view.timepicker.OnWheelChangedListener;
import com.zalvavex.phone.run.view.timepicker.WheelView;
import com.zalvavex.phone.run.view.timepicker.adapter.ArrayWheelAdapter;

public class PopHeightHelper implements View.OnClickListener, OnWheelChangedListener {
    private View view;
    private PopupWindow pop;
    private Context context;
    private OnHeightListener onHeightListener;

    /**
     * Receives the picked value on OK: the first argument is the whole-number part, the second is
     * the tenths digit from 0 to 9, and the third is whatever was last passed to setType.
     */
    public interface OnHeightListener {
        void onHeight(int height, int geWei, int type);
    }

    private TextView pop_title;

    public PopHeightHelper(Context cxt) {
        this.context = cxt;

        LayoutInflater inflater = (LayoutInflater) cxt
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent means the root layout parameters are dropped; the popup's
        // own MATCH_PARENT by WRAP_CONTENT size is used instead.
        view = inflater.inflate(R.layout.pop_picker_height, null);

        pop = new PopupWindow(view, ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.WRAP_CONTENT, true);
        // initPop runs before the views are looked up, so the popup is focusable and dismisses on
        // outside touches from the moment it is built.
        initPop();

        ImageView btnCancel = (ImageView) view.findViewById(R.id.btnCancel);
        ImageView btnOK = (ImageView) view.findViewById(R.id.btnOK);
        btnCancel.setOnClickListener(this);
        btnOK.setOnClickListener(this);
        pop_title = (TextView) view.findViewById(R.id.pop_title);

        // Must run after the view is inflated, because it finds both wheels in it and reads their
        // initial positions into the current-value fields.
        setUpViews(view);
    }

    private void initPop() {
        pop.setAnimationStyle(android.R.style.Animation_InputMethod);
        pop.setFocusable(true);// 取得焦点
        // 注意 要是点击外部空白处弹框消息 那么必须给弹框设置一个背景色
        pop.setOutsideTouchable(true);
        // 点击外部消失
        pop.setBackgroundDrawable(new BitmapDrawable());
        // ADJUST_RESIZE lets the window resize rather than be covered when a soft keyboard opens.
        pop.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private int type = 0;

    /**
     * Type 1 selects the target-weight title and any other value selects the weight-input title;
     * the value is also stored and returned unchanged through onHeight.
     */
    public void setType(int type) {
        this.type = type;
        if (type == 1) {
            if (pop_title != null)
                pop_title.setText(context.getResources().getString(R.string.set_target_weight));
        } else {
            if (pop_title != null)
                pop_title.setText(context.getResources().getString(R.string.weight_input));
        }

    }

    /**
     * 设置窗口透明度
     *
     * @param activity
     * @param bgAlpha
     */
    public void backgroundAlpha(Activity activity, float bgAlpha) {
        // Sets the alpha of the whole host activity window, for example 0.5f to dim it while the
        // popup shows; nothing here restores it, so a caller passes 1f again, for instance from
        // the dismiss listener.
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = bgAlpha;
        activity.getWindow().setAttributes(lp);
    }

    public void show(View view) {
        // The view only identifies the window to attach to; with Gravity.BOTTOM and zero offsets
        // the popup sits at the bottom edge of that window.
        pop.showAtLocation(view, Gravity.BOTTOM, 0, 0);
    }

    public void setOnDismissListener(
            android.widget.PopupWindow.OnDismissListener onDismissListener) {
        pop.setOnDismissListener(onDismissListener);
    }

    public void setOnHeightListener(OnHeightListener listener) {
        this.onHeightListener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCancel:
                pop.dismiss();
                break;
            // The popup is dismissed before the listener runs, so a dismiss listener fires before
            // the values are delivered.
            case R.id.btnOK:
                pop.dismiss();
                if (onHeightListener != null)
                    onHeightListener.onHeight(mCurrentHeight, mCurrentGeWei, type);
                break;
            default:
                break;
        }
    }


    /**
     * My WheelView
     */
    private WheelView mViewHeight;
    private WheelView mViewGewei;

    /**
     * All mHeightData height
     */
    protected String mHeightData[];

    protected int mHeightIntData[];

    /**
     * The starting 60 is overwritten in the constructor, since setUpViews ends with updateHeight
     * reading the first wheel's initial item.
     */
    protected int mCurrentHeight = 60;

    protected String mGeWeiData[];

    protected int mGeWeiIntData[];
    protected int mCurrentGeWei = 0;

    private void initHeightData() {
        // Index i holds the value i + 5, so the 176 entries run from 5 to 180; index 55, for
        // example, holds 60.
        mHeightData = new String[176];
        mHeightIntData = new int[176];

        mGeWeiData = new String[10];
        mGeWeiIntData = new int[10];

        for (int i = 0; i < mHeightData.length; i++) {
            mHeightData[i] = (i + 5) + "";
            mHeightIntData[i] = i + 5;
        }
        for (int i = 0; i < mGeWeiData.length; i++) {
            // Each label is the digit with a leading point and unit, so index 3 shows ".3 kg" and
            // stores 3.
            mGeWeiData[i] = "." + i + " kg";
            mGeWeiIntData[i] = i;
        }
    }

    private void setUpViews(View view) {
        initHeightData();

        mViewHeight = (WheelView) view.findViewById(R.id.id_height);
        mViewHeight.setCyclic(false);
        mViewHeight.addChangingListener(this);

        ArrayWheelAdapter<String> wheelAdapter = new ArrayWheelAdapter<String>(context,
                mHeightData);

        wheelAdapter.setTextSize(15);
        mViewHeight.setViewAdapter(wheelAdapter);
        mViewHeight.setVisibleItems(7);

        mViewGewei = (WheelView) view.findViewById(R.id.id_gewei);
        mViewGewei.setCyclic(false);
        mViewGewei.addChangingListener(this);

        ArrayWheelAdapter<String> wheelGeweiAdapter = new ArrayWheelAdapter<>(context, mGeWeiData);

        wheelGeweiAdapter.setTextSize(15);
        mViewGewei.setViewAdapter(wheelGeweiAdapter);
        mViewGewei.setVisibleItems(7);

        updateHeight();
    }

    /**
     * Linear search for the index whose value equals pos; pos 60 finds index 55. If nothing
     * matches, index stays 0, so the wheel jumps to 5. If a value appeared twice, the later index
     * would win.
     */
    public void setCurrentPos(int pos) {
        int index = 0;
        for (int i = 0; i < mHeightIntData.length; i++) {
            if (pos == mHeightIntData[i]) {
                index = i;
            }

        }

        if (mViewHeight != null) {
            mViewHeight.setCurrentItem(index);
        }
    }


    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // Both wheels share this listener, and either change recomputes both fields, so the pair
        // always matches the two current selections.
        if (wheel == mViewHeight || wheel == mViewGewei) {
            updateHeight();
        }
    }

    private void updateHeight() {
        // An item index outside the data arrays, or a wheel that is still null, is caught and
        // logged, leaving the previous values in place.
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
