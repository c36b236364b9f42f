/*
 * Shows the run-start screen as a two-page ViewPager, with free run on page 0 and plan run on page
 * 1, and launches RunningActivity with the chosen free-run goal. Each page has a label picker that
 * grows and shrinks through frame-by-frame layout changes. A set*Animation method fills a
 * LinkedList with ten rectangles, and its Handler pops one every 5 ms and applies it with
 * layout(). The chosen free-run mode goes into the static RefreshDataTask.MODE and the goal value
 * into freeDataSet, and startRun reads both. GVariable flags for connection, protocol choice and
 * run state are shared with the rest of the app, and a broadcast receiver lives from onCreateView
 * to onDestroyView.
 */
package com.zalvavex.phone.run.fragment;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.activity.CalendarActivity;
import com.zalvavex.phone.run.activity.RunningActivity;
import com.zalvavex.phone.run.config.GVariable;
import com.zalvavex.phone.run.db.PreferenceUtil;
import com.zalvavex.phone.run.dialog.SelectFreeRunParamDialog;
import com.zalvavex.phone.run.fragment.go.GoPagerAdapter;
import com.zalvavex.phone.run.fragment.go.GoPlanListLayout;
import com.zalvavex.phone.run.task.RefreshDataTask;
import com.zalvavex.phone.run.util.HLog;
import com.zalvavex.phone.run.util.OtherUtils;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * 跑步选择界面
 */
public class MenuGoFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Log tag passed to every HLog call in this fragment.
     */
    private final String TAG = getClass().getSimpleName();
    private ImageView button_device;//设备状态
    private TextView button_sign;//日历
    //------viewpage部分-----

    private RadioGroup page_rg;//page页内容
    private RadioButton rb_free_run;
    private RadioButton rb_plan_run;

    /**
     * Under-tab indicator; its start position is set in onCreateView and onPageSelected slides it
     * between the two halves of the screen.
     */
    private ImageView green_line;//跑步页-状态标线
    private TranslateAnimation pageLineTransAnim;//跑步页-状态标线动画
    private ViewPager mViewPager;//跑步页
    private int screenWidth;//屏幕宽度
    private int lineWidth = 0;//标线宽度
    /**
     * Read by onPageSelected to pick the start offset of the indicator animation, then overwritten
     * with the new page.
     */
    private int lastPage = 0;//0=自由跑；1=计划跑
    private ArrayList<String> calendarList = new ArrayList<>();//日历
    private ArrayList<View> mListViews = new ArrayList<>();

    private BTBroadcastReceiver mBTReceiver;
    private Typeface condBold;
    private Typeface regular;
    private int margin;
    private int height;
    private int width;
    private CheckBox cb_xy;
    private TextView tv_xy;

    /**
     * 自由跑坐标点集合
     */
    private LinkedList<float[]> freeLinkedList = new LinkedList<>();
    private LinearLayout layout_free_run;//选中label的大背景
    private RelativeLayout layout_free_select_label;//选中label的显示框
    private TextView free_select_label;//模式名
    private LinearLayout layout_gv_free_run;//5个label的大背景
    private TextView free_label_base;
    private TextView free_label_distance;
    private TextView free_label_time;
    private TextView free_label_heat;
    private TextView free_label_heart;
    /**
     * Written only by setFreeLabelColor with a non-zero index, so it is always one above
     * RefreshDataTask.MODE (type 2 goes with MODE 1). runSet reads it to pick the dialog title.
     */
    private int free_run_type = 1;//1=自由跑；2=距离；3=时长；4=热量；5=心率
    private TextView free_run_data;
    private TextView free_run_unit;
    /**
     * Goal sent to RunningActivity. The defaults are 1000 times the shown km for distance (800 for
     * "0.8"), seconds for time (600 for "10:00") and 1000 times the shown kcal for heat (300000
     * for "300"). The dialog can replace it with item.data.
     */
    private int freeDataSet = 0;//设置的跑步模式目标值
    private TextView free_run_set;
    private Button button_go_start;//开始跑步

    /**
     * Pending frames for the plan picker animation; each float[] is {left, top, right, bottom}. An
     * empty list means no animation is running, and setPlanAnimation checks this before queuing
     * new frames.
     */
    private LinkedList<float[]> planLinkedList = new LinkedList<>();
    private LinearLayout layout_plan_run;//选中label的大背景
    private RelativeLayout layout_plan_label;//选中label的显示框
    private TextView plan_select_label;//模式名
    private LinearLayout layout_gv_plan_run;//4个label的大背景
    private TextView plan_label_recommend;
    private TextView plan_label_them;
    private TextView plan_label_single;
    private TextView plan_label_owner;
    /**
     * Written only by setPlanLabelColor with a non-zero index; the expand handler reads it to
     * restore the highlight.
     */
    private int plan_run_type = 1;//1=推荐计划；2=教练计划；3=个人计划；4=自定义
    /**
     * Target height of the expanded plan label grid, used as the end height when growing and the
     * start height when shrinking.
     */
    private int planHeight;
    private LinearLayout layout_plan_list;//计划列表
    private GoPlanListLayout mGoPlanListLayout;


    /**
     * Runs the plan picker animation on the main thread. Message 0 grows the grid and message 1
     * shrinks it. Each message applies one queued frame and reposts itself after 5 ms until the
     * queue is empty.
     */
    private Handler planAnimHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {//greater
                if (planLinkedList.size() > 0) {
                    // The size is checked before removeFirst. With ten frames queued this fires on
                    // the third message, so colors and background come back once the grid has
                    // grown a little.
                    if (planLinkedList.size() == 8) {
                        setPlanLabelColor(plan_run_type);
                        layout_gv_plan_run.setBackgroundResource(R.drawable.gray_oval_corn_white_shape);
                    }
                    float[] position = planLinkedList.removeFirst();
                    layout_gv_plan_run.layout((int) position[0], (int) position[1], (int) position[2], (int) position[3]);
                    planAnimHandler.sendEmptyMessageDelayed(0, 5L);

                    OtherUtils.dip2px(getActivity(), 34 - planLinkedList.size() * 3.4f);
                } else {
                    layout_plan_label.setVisibility(View.INVISIBLE);
                }
            } else if (msg.what == 1) {//smaller
                if (planLinkedList.size() > 0) {
                    float[] position = planLinkedList.removeFirst();
                    layout_gv_plan_run.layout((int) position[0], (int) position[1], (int) position[2], (int) position[3]);
                    planAnimHandler.sendEmptyMessageDelayed(1, 5L);

                    OtherUtils.dip2px(getActivity(), planLinkedList.size() * 3.4f);
                } else {
                    layout_plan_label.setVisibility(View.VISIBLE);
                    layout_gv_plan_run.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    /**
     * Same grow and shrink loop as planAnimHandler, for the free-run grid and its selected-label
     * box.
     */
    private Handler freeAnimHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {//greater
                if (freeLinkedList.size() > 0) {
                    // Fires on the third of ten frames, as in the plan handler, and restores the
                    // label text colors that setFreeAnimation made transparent.
                    if (freeLinkedList.size() == 8) {
                        setFreeLabelColor(free_run_type);
                        layout_gv_free_run.setBackgroundResource(R.drawable.gray_oval_corn_white_shape);
                    }
                    float[] position = freeLinkedList.removeFirst();
                    layout_gv_free_run.layout((int) position[0], (int) position[1], (int) position[2], (int) position[3]);
                    freeAnimHandler.sendEmptyMessageDelayed(0, 5L);

                } else {
                    layout_free_select_label.setVisibility(View.INVISIBLE);
                }
            } else if (msg.what == 1) {//smaller
                if (freeLinkedList.size() > 0) {
                    float[] position = freeLinkedList.removeFirst();
                    layout_gv_free_run.layout((int) position[0], (int) position[1], (int) position[2], (int) position[3]);
                    freeAnimHandler.sendEmptyMessageDelayed(1, 5L);
                } else {
                    layout_free_select_label.setVisibility(View.VISIBLE);
                    layout_gv_free_run.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    /**
     * Sizes are worked out before any view work because the animations and the indicator offset
     * use them. width is the screen width minus 20 dp, and the animations use it as the grid's
     * full right edge.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        screenWidth = OtherUtils.getWidthInPx(getActivity());
        margin = OtherUtils.dip2px(getActivity(), 20);

        height = OtherUtils.dip2px(getActivity(), 26);
        planHeight = OtherUtils.dip2px(getActivity(), 26);

        width = screenWidth - margin;
        lineWidth = OtherUtils.dip2px(getActivity(), 90);
        //字体
        condBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/CondBold.otf");
        regular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Regular.otf");

        View view = inflater.inflate(R.layout.fragment_go, container, false);
        button_device = (ImageView) view.findViewById(R.id.button_device);
        button_sign = (TextView) view.findViewById(R.id.button_sign);
        button_device.setOnClickListener(this);
        button_sign.setOnClickListener(this);

        //--page--
        page_rg = (RadioGroup) view.findViewById(R.id.page_rg);
        rb_free_run = (RadioButton) view.findViewById(R.id.rb_free_run);
        rb_plan_run = (RadioButton) view.findViewById(R.id.rb_plan_run);
        rb_free_run.setOnClickListener(this);
        rb_plan_run.setOnClickListener(this);
        //底下的线
        green_line = (ImageView) view.findViewById(R.id.green_line);
        // Centers the indicator under the left half of the screen. At a 1080 px width with a 270
        // px line this is 270 - 135 = 135.
        green_line.setTranslationX(screenWidth / 4 - lineWidth / 2);//初始位置
        //--sport--
        mViewPager = (ViewPager) view.findViewById(R.id.history_viewpage);
        mViewPager.addOnPageChangeListener(new MyOnPageChangeListener());

        // Both pages are inflated without a parent; GoPagerAdapter attaches them when the pager
        // asks for them.
        View free_run = LayoutInflater.from(getActivity()).inflate(R.layout.go_page_free_run, null);
        View plan_run = LayoutInflater.from(getActivity()).inflate(R.layout.go_page_plan_run, null);
        initFreeRun(free_run);
        initPlanRun(plan_run);
        // Built from the same plan page view after initPlanRun, so both hold views from one
        // inflated layout.
        mGoPlanListLayout = new GoPlanListLayout(getActivity(), plan_run);
        // mListViews is a field, so it is cleared first; otherwise a recreated view would add the
        // two pages again behind the old ones.
        mListViews.clear();
        mListViews.add(free_run);
        mListViews.add(plan_run);
        mViewPager.setAdapter(new GoPagerAdapter(mListViews)); // 设置适配器
        mViewPager.setCurrentItem(0);

        //协议2
        cb_xy = (CheckBox) view.findViewById(R.id.cb_xy);
        tv_xy = (TextView) view.findViewById(R.id.tv_xy);
        // The box is checked before the listener is attached, so this first setChecked does not
        // run the listener and tv_xy keeps its layout text until the user toggles.
        cb_xy.setChecked(GVariable.isXieYiTwo);
        cb_xy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores the choice in the shared static for this run and in preferences under
                // "isXieYiTwo"; the label text offers the protocol the box is not on.
                GVariable.isXieYiTwo = isChecked;
                PreferenceUtil.setBoolean(getActivity(), "isXieYiTwo", isChecked);
                if (isChecked) {
                    tv_xy.setText("返回协议1.0");
                } else {
                    tv_xy.setText("返回协议2.0");
                }
            }
        });

        // The receiver is registered with the activity here and released in onDestroyView. These
        // two calls must stay paired or the receiver leaks, or the unregister call throws.
        registerBTReceiver();
        return view;
    }


    @Override
    public void onDestroyView() {
        unregisterBTReceiver();
        super.onDestroyView();
    }

    /**
     * Public and null-guarded because it can be called before onCreateView has found
     * button_device. The connected icon shows only while GVariable.isConnected is true.
     */
    public void setTreadmillState() {
        if (GVariable.isConnected) {
            if (button_device != null) {
                button_device.setImageResource(R.mipmap.go_device);
            }
        } else {
            if (button_device != null) {
                button_device.setImageResource(R.mipmap.go_device_hui);
            }
        }
    }

    /**
     * One listener serves the tab buttons, both pickers, the goal setter and the start button, and
     * it dispatches on view id.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.button_sign:
                intent = new Intent(getActivity(), CalendarActivity.class);
                startActivity(intent);
                break;
            case R.id.rb_free_run:
                mViewPager.setCurrentItem(0);
                break;
            case R.id.rb_plan_run:
                mViewPager.setCurrentItem(1);
                // The first visit to the plan tab selects and loads the recommended plans; later
                // visits keep whatever was chosen.
                if (!mGoPlanListLayout.isInitData()) {//如果未初始化数据
                    setPlanLabel(1);
                    mGoPlanListLayout.showPlan(1);
                }
                break;

            // A tap on the free page background collapses the picker. setFreeAnimation does
            // nothing while frames are still queued.
            case R.id.layout_free_run://自由跑-整个背景部分
                setFreeAnimation(false);
                break;
            case R.id.label_base://自由跑-
                setFreeLabel(1);
                break;
            case R.id.label_distance:
                setFreeLabel(2);
                break;
            case R.id.label_time:
                setFreeLabel(3);
                break;
            case R.id.label_heat:
                setFreeLabel(4);
                break;
            case R.id.label_heart:
                setFreeLabel(5);
                break;
            case R.id.layout_select_label:
                setFreeAnimation(true);
                break;

            // A tap on the plan page background collapses the plan picker. setPlanAnimation
            // ignores it when the grid is hidden or an animation is running.
            case R.id.layout_plan_run://计划跑-整个背景部分
                setPlanAnimation(false);
                break;
            case R.id.plan_label_recommend://计划跑-推荐
                setPlanLabel(1);
                mGoPlanListLayout.showPlan(1);
                break;
            case R.id.plan_label_them:
                setPlanLabel(2);
                mGoPlanListLayout.showPlan(2);
                break;
            case R.id.plan_label_single:
                setPlanLabel(3);
                mGoPlanListLayout.showPlan(3);
                break;
            case R.id.plan_label_owner:
                setPlanLabel(4);
                // The fourth label maps to plan list 5, not 4; labels 1 to 3 map to lists with the
                // same number.
                mGoPlanListLayout.showPlan(5);
                break;
            case R.id.layout_plan_label:
                setPlanAnimation(true);
                break;
            case R.id.button_go_start://立刻跑步
                // A run starts only with the treadmill connected, and the fault code is reset to 0
                // before RunningActivity opens.
                if (GVariable.isConnected) {
                    GVariable.faultCode = 0;
                    startRun();
                } else {
                    HLog.toastShort(getActivity(), getResources().getString(R.string.please_connect_the_treadmill));
                }
                break;
            case R.id.run_set:
                runSet();
                break;
            default:
                break;
        }
    }

    /**
     * Adds the goal extra that matches the current MODE: "distance", "time" or "heat" with
     * freeDataSet. Modes 0 and 4 send no extra. Any other MODE is reset to 0 and the activity
     * starts without an extra.
     */
    private void startRun() {
        Intent intent = new Intent(getActivity(), RunningActivity.class);
        switch (RefreshDataTask.MODE) {
            case 0://自由跑
            case 4:
                break;
            case 1://距离
                intent.putExtra("distance", freeDataSet);
                break;
            case 2://时长
                intent.putExtra("time", freeDataSet);
                break;
            case 3://热量
                intent.putExtra("heat", freeDataSet);
                break;
            default:
                RefreshDataTask.MODE = 0;
                break;
        }
        startActivity(intent);
    }

    /**
     * 初始化计划跑页面
     *
     * @param plan_run
     */
    private void initPlanRun(View plan_run) {
        layout_plan_run = (LinearLayout) plan_run.findViewById(R.id.layout_plan_run);
        layout_plan_label = (RelativeLayout) plan_run.findViewById(R.id.layout_plan_label);
        plan_select_label = (TextView) plan_run.findViewById(R.id.plan_select_label);

        layout_gv_plan_run = (LinearLayout) plan_run.findViewById(R.id.layout_gv_plan_run);
        plan_label_recommend = (TextView) plan_run.findViewById(R.id.plan_label_recommend);
        plan_label_them = (TextView) plan_run.findViewById(R.id.plan_label_them);
        plan_label_single = (TextView) plan_run.findViewById(R.id.plan_label_single);
        plan_label_owner = (TextView) plan_run.findViewById(R.id.plan_label_owner);

        layout_plan_run.setOnClickListener(this);
        plan_label_recommend.setOnClickListener(this);
        plan_label_them.setOnClickListener(this);
        plan_label_single.setOnClickListener(this);
        plan_label_owner.setOnClickListener(this);
        layout_plan_label.setOnClickListener(this);

        layout_plan_list = (LinearLayout) plan_run.findViewById(R.id.layout_plan_list);

    }

    /**
     * Shows the chosen plan category name, highlights it and collapses the grid. An index outside
     * 1 to 4 changes nothing.
     */
    private void setPlanLabel(int index) {
        if (index == 1) {
            plan_select_label.setText(getString(R.string.go_plan_recommend));
            setPlanLabelColor(1);
            setPlanAnimation(false);
        } else if (index == 2) {
            plan_select_label.setText(getString(R.string.go_plan_them));
            setPlanLabelColor(2);
            setPlanAnimation(false);
        } else if (index == 3) {
            plan_select_label.setText(getString(R.string.go_plan_single));
            setPlanLabelColor(3);
            setPlanAnimation(false);
        } else if (index == 4) {
            plan_select_label.setText(getString(R.string.go_plan_owner).trim());
            setPlanLabelColor(4);
            setPlanAnimation(false);
        }
    }

    /**
     * Index 0 makes all four labels transparent so they stay hidden while the grid grows. Any
     * other index records it in plan_run_type, grays all labels and darkens the matching one.
     */
    private void setPlanLabelColor(int index) {
        if (index == 0) {
            plan_label_recommend.setTextColor(ContextCompat.getColor(getActivity(), R.color.transparent));
            plan_label_them.setTextColor(ContextCompat.getColor(getActivity(), R.color.transparent));
            plan_label_single.setTextColor(ContextCompat.getColor(getActivity(), R.color.transparent));
            plan_label_owner.setTextColor(ContextCompat.getColor(getActivity(), R.color.transparent));
        } else {
            plan_run_type = index;
            plan_label_recommend.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_9));
            plan_label_them.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_9));
            plan_label_single.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_9));
            plan_label_owner.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_9));
            if (index == 1) {
                plan_label_recommend.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_3));
            } else if (index == 2) {
                plan_label_them.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_3));
            } else if (index == 3) {
                plan_label_single.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_3));
            } else if (index == 4) {
                plan_label_owner.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_3));
            }
        }
    }

    /**
     * Queues ten frames and starts the plan handler. It acts only when no frames are pending, and
     * a shrink also needs the grid to be visible, so repeated taps cannot stack animations.
     */
    private void setPlanAnimation(boolean bigger) {
        HLog.e(TAG, "setPlanAnimation", planLinkedList.size() + "");
        if ((layout_gv_plan_run.getVisibility() == View.VISIBLE || bigger) && planLinkedList.size() <= 0) {
            HLog.e(TAG, "setPlanAnimation", planLinkedList.size() + "");

            int stepNum = 10;
            int labelH = layout_plan_label.getHeight();
            int labelW = layout_plan_label.getWidth();
            int left = layout_gv_plan_run.getLeft();
            int top = layout_gv_plan_run.getTop();

            // With width 1020 and a label 220 px wide, each step is (1020 - 220) / 10 = 80 px.
            float stepWidth = (float) (width - labelW) / stepNum;
            float stepHeight = (float) (planHeight - labelH) / stepNum;
            for (int i = 1; i <= stepNum; i++) {
                if (bigger) {
                    // Growing keeps left and top fixed and widens from the label size. Continuing
                    // the example with left 0, the right edge goes 300, 380, and so on up to 1020.
                    float[] position = {left, top, left + labelW + i * stepWidth, top + labelH + i * stepHeight};
                    planLinkedList.add(position);
                } else {
                    // Shrinking counts down from the full size: 940, 860, and so on down to 220,
                    // the label width. These right and bottom values are not offset by left or
                    // top.
                    float[] position = {left, top, width - i * stepWidth, planHeight - i * stepHeight};
                    planLinkedList.add(position);
                }
            }
            if (bigger) {
                // The label box is hidden and the grid shown with a transparent background and
                // transparent text; the handler restores them on its third frame.
                layout_plan_label.setVisibility(View.INVISIBLE);
                planAnimHandler.sendEmptyMessageDelayed(0, 5L);
                setPlanLabelColor(0);
                layout_gv_plan_run.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent));
                layout_gv_plan_run.setVisibility(View.VISIBLE);
            } else {
                planAnimHandler.sendEmptyMessageDelayed(1, 5L);
            }
        }
    }

    @Override
    public void onResume() {
        HLog.e(TAG, "onResume", "onResume");
        super.onResume();
        // The plan list UI is refreshed on each resume, so changes made in other screens show when
        // the user returns.
        mGoPlanListLayout.updateUI();
    }

    @Override
    public void onPause() {
        HLog.e(TAG, "onPause", "onPause");
        super.onPause();
    }

    /**
     * Looks up the free-run page views and routes all their clicks to onClick. The layout ids
     * differ from the field names, for example run_set for free_run_set.
     */
    private void initFreeRun(View free_run) {
        layout_free_run = (LinearLayout) free_run.findViewById(R.id.layout_free_run);
        layout_free_select_label = (RelativeLayout) free_run.findViewById(R.id.layout_select_label);
        free_select_label = (TextView) free_run.findViewById(R.id.select_label);

        layout_gv_free_run = (LinearLayout) free_run.findViewById(R.id.layout_gv_free_run);
        free_label_base = (TextView) free_run.findViewById(R.id.label_base);
        free_label_distance = (TextView) free_run.findViewById(R.id.label_distance);
        free_label_time = (TextView) free_run.findViewById(R.id.label_time);
        free_label_heat = (TextView) free_run.findViewById(R.id.label_heat);
        free_label_heart = (TextView) free_run.findViewById(R.id.label_heart);
        layout_free_run.setOnClickListener(this);
        free_label_base.setOnClickListener(this);
        free_label_distance.setOnClickListener(this);
        free_label_time.setOnClickListener(this);
        free_label_heat.setOnClickListener(this);
        free_label_heart.setOnClickListener(this);
        layout_free_select_label.setOnClickListener(this);

        free_run_data = (TextView) free_run.findViewById(R.id.run_data);
        free_run_unit = (TextView) free_run.findViewById(R.id.run_unit);
        free_run_set = (TextView) free_run.findViewById(R.id.run_set);
        free_run_data.setTypeface(condBold);
        free_run_unit.setTypeface(regular);
        free_run_set.setOnClickListener(this);

        button_go_start = (Button) free_run.findViewById(R.id.button_go_start);
        button_go_start.setOnClickListener(this);
    }

    /**
     * Each mode sets RefreshDataTask.MODE to index - 1, a default goal, the shown value and unit,
     * and then collapses the grid. Only mode 1 hides the goal-setting button, since it has no
     * goal.
     */
    private void setFreeLabel(int index) {
        if (index == 1) {
            RefreshDataTask.MODE = 0;
            freeDataSet = 0;
            free_select_label.setText(getString(R.string.go_menu_base));
            setFreeLabelColor(1);
            free_run_data.setText("0.0");
            free_run_data.setTypeface(condBold);
            free_run_data.setTextSize(70);
            free_run_unit.setText(getString(R.string.km));
            free_run_set.setVisibility(View.INVISIBLE);
            setFreeAnimation(false);
        } else if (index == 2) {
            RefreshDataTask.MODE = 1;
            freeDataSet = 800;
            free_select_label.setText(getString(R.string.go_menu_distance));
            setFreeLabelColor(2);
            free_run_data.setText("0.8");
            free_run_data.setTypeface(condBold);
            free_run_data.setTextSize(70);
            free_run_unit.setText(getString(R.string.km));
            free_run_set.setVisibility(View.VISIBLE);
            setFreeAnimation(false);
        } else if (index == 3) {
            RefreshDataTask.MODE = 2;
            freeDataSet = 600;
            free_select_label.setText(getString(R.string.go_menu_time));
            setFreeLabelColor(3);
            free_run_data.setText("10:00");
            free_run_data.setTypeface(condBold);
            free_run_data.setTextSize(70);
            free_run_unit.setText(getString(R.string.minutes));
            free_run_set.setVisibility(View.VISIBLE);
            setFreeAnimation(false);
        } else if (index == 4) {
            RefreshDataTask.MODE = 3;
            freeDataSet = 300000;
            free_select_label.setText(getString(R.string.go_menu_heat));
            setFreeLabelColor(4);
            free_run_data.setText("300");
            free_run_data.setTypeface(condBold);
            free_run_data.setTextSize(70);
            free_run_unit.setText(getString(R.string.kcal2));
            free_run_set.setVisibility(View.VISIBLE);
            setFreeAnimation(false);
        } else if (index == 5) {
            // The heart mode leaves freeDataSet at its previous value; startRun sends no extra for
            // MODE 4.
            RefreshDataTask.MODE = 4;
            free_select_label.setText(getString(R.string.go_heart).trim());
            setFreeLabelColor(5);
            free_run_data.setText(getString(R.string.heart_ranzhi));
            free_run_data.setTypeface(regular);
            free_run_data.setTextSize(50);
            free_run_unit.setText(getString(R.string.heart_unit));
            free_run_set.setVisibility(View.VISIBLE);
            setFreeAnimation(false);
        }
    }

    /**
     * Opens the goal dialog with the currently shown value as its start. The distance title is the
     * fallback, which covers free_run_type 1, where the setter is hidden anyway.
     */
    private void runSet() {
        String value = free_run_data.getText().toString();
        String title = getString(R.string.title_run_distance);
        String titleDes = getString(R.string.run_distance_des);
        if (free_run_type == 2) {
            title = getString(R.string.title_run_distance);
            titleDes = getString(R.string.run_distance_des);
        } else if (free_run_type == 3) {
            title = getString(R.string.title_run_time);
            titleDes = getString(R.string.run_time_des);
        } else if (free_run_type == 4) {
            title = getString(R.string.title_run_heat);
            titleDes = getString(R.string.run_heat_des);
        } else if (free_run_type == 5) {
            title = getString(R.string.go_heart);
            titleDes = getString(R.string.run_heart_des);
        }
        SelectFreeRunParamDialog dialog = new SelectFreeRunParamDialog(getActivity(), free_run_type, value, title, titleDes);
        dialog.setListener(new SelectFreeRunParamDialog.SelectListener() {
            @Override
            public void select(SelectFreeRunParamDialog.SelectItem item) {
                free_run_data.setText(item.show);
                // The text size depends on the text. "0.8" becomes "08", which is all digits, so
                // it gets size 70. "10:00" keeps its colon, so it gets size 50.
                if(TextUtils.isDigitsOnly(item.show.replace(".",""))){
                    free_run_data.setTextSize(70);
                }else{
                    free_run_data.setTextSize(50);
                }
                freeDataSet = item.data;
            }
        });
        dialog.show();
    }

    /**
     * Free-run version of setPlanLabelColor. Index 0 hides all five labels during growth; any
     * other index records free_run_type and highlights only the matching label.
     */
    private void setFreeLabelColor(int index) {
        if (index == 0) {
            free_label_base.setTextColor(ContextCompat.getColor(getActivity(), R.color.transparent));
            free_label_distance.setTextColor(ContextCompat.getColor(getActivity(), R.color.transparent));
            free_label_time.setTextColor(ContextCompat.getColor(getActivity(), R.color.transparent));
            free_label_heat.setTextColor(ContextCompat.getColor(getActivity(), R.color.transparent));
            free_label_heart.setTextColor(ContextCompat.getColor(getActivity(), R.color.transparent));
        } else {
            free_run_type = index;
            free_label_base.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_9));
            free_label_distance.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_9));
            free_label_time.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_9));
            free_label_heat.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_9));
            free_label_heart.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_9));
            if (index == 1) {
                free_label_base.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_3));
            } else if (index == 2) {
                free_label_distance.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_3));
            } else if (index == 3) {
                free_label_time.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_3));
            } else if (index == 4) {
                free_label_heat.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_3));
            } else if (index == 5) {
                free_label_heart.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_3));
            }
        }
    }


    /**
     * Same ten-frame construction as setPlanAnimation but with height as the target. It checks
     * only that no frames are pending, so a shrink is queued even when the grid is already hidden.
     */
    private void setFreeAnimation(boolean bigger) {
        if (freeLinkedList.size() <= 0) {
            int stepNum = 10;
            int labelH = layout_free_select_label.getHeight();
            int labelW = layout_free_select_label.getWidth();
            int left = layout_gv_free_run.getLeft();
            int top = layout_gv_free_run.getTop();

            float stepWidth = (float) (width - labelW) / stepNum;
            // If the selected-label box is taller than the 26 dp target, stepHeight is negative
            // and the growing bottom edge moves up.
            float stepHeight = (float) (height - labelH) / stepNum;
            for (int i = 1; i <= stepNum; i++) {
                if (bigger) {
                    float[] position = {left, top, left + labelW + i * stepWidth, top + labelH + i * stepHeight};
                    freeLinkedList.add(position);
                } else {
                    float[] position = {left, top, width - i * stepWidth, height - i * stepHeight};
                    freeLinkedList.add(position);
                }
            }
            if (bigger) {
                layout_free_select_label.setVisibility(View.INVISIBLE);
                // The handler's first message arrives 5 ms later, after the visibility and color
                // changes below have been made on the main thread.
                freeAnimHandler.sendEmptyMessageDelayed(0, 5L);
                setFreeLabelColor(0);
                layout_gv_free_run.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent));
                layout_gv_free_run.setVisibility(View.VISIBLE);
            } else {
                freeAnimHandler.sendEmptyMessageDelayed(1, 5L);
            }
        }
    }

    /**
     * viewpager滑动事件监听
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            HLog.e(TAG, "onPageSelected", "position=" + position + " ,lastPage=" + lastPage);
            if (position == 0) {
                page_rg.check(R.id.rb_free_run);
                if (lastPage == 1) {
                    // TranslateAnimation offsets are relative to the line's translationX, and
                    // fill-after holds the end offset. At 1080 px, going back to page 0 slides
                    // from +540 to 0.
                    pageLineTransAnim = new TranslateAnimation(screenWidth / 2, 0, 0, 0);
                } else {
                    pageLineTransAnim = new TranslateAnimation(screenWidth / 4 * 2, 0, 0, 0);
                }
                lastPage = 0;
            } else if (position == 1) {
                page_rg.check(R.id.rb_plan_run);
                if (lastPage == 0) {
                    // Going to page 1 slides from 0 to screenWidth / 4 * 2, which is 540 at 1080
                    // px, the center of the right half. Integer division can make it one pixel
                    // less than screenWidth / 2 on odd quarters.
                    pageLineTransAnim = new TranslateAnimation(0, screenWidth / 4 * 2, 0, 0);
                } else {
                    pageLineTransAnim = new TranslateAnimation(screenWidth / 2, screenWidth / 4 * 2, 0, 0);
                }
                lastPage = 1;
            }

            // Without fill-after the line would jump back to its translationX position when the
            // 300 ms animation ends.
            pageLineTransAnim.setDuration(300);
            pageLineTransAnim.setFillAfter(true);
            green_line.startAnimation(pageLineTransAnim);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * 广播接收器
     */
    public class BTBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.zalvavex.run.start.switch")) {//广播开始跑步
                // A run starts only when no scene or play is active and cmdStartStop is set. MODE
                // is forced to 0, so the run always starts as a goal-less free run.
                if (!GVariable.isInScene && !GVariable.isInPlay && GVariable.cmdStartStop) {
                    RefreshDataTask.MODE = 0;
                    startRun();
                }
            }
        }
    }

    /**
     * A new receiver is created and stored on each call. Because of the permission argument, only
     * senders holding that permission can deliver to it, and a null handler runs onReceive on the
     * main thread.
     */
    private void registerBTReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction("com.zalvavex.run.start.switch");
        mBTReceiver = new BTBroadcastReceiver();
        getActivity().registerReceiver(mBTReceiver, filter, "com.zalvavex.phone.run.permission.RUN_BROADCAST", null);
    }

    /**
     * Unregisters the instance stored by the last registerBTReceiver call.
     */
    private void unregisterBTReceiver() {
        getActivity().unregisterReceiver(mBTReceiver);
    }

}
