/*
 * Adds pull-up "load more" to the pull-down refresh container, for a ListView or ScrollView that
 * is its first child. On layout it finds that child and attaches an inflated footer unless hidden;
 * a ListView also gets this layout as its scroll listener. Touch dispatch records where the finger
 * went down and last moved. A pull-up at the bottom calls the OnLoadListener: from onScroll for a
 * ListView, on finger lift for a ScrollView. setLoading, noMore and clearNoMore set the flags that
 * gate loading and switch the footer's spinner and text; isLoading blocks every further load until
 * the caller resets it with setLoading(false).
 */
package com.zalvavex.phone.run.view;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvavex.phone.run.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RefreshLayout extends SwipeRefreshLayout implements
        ListView.OnScrollListener {
    private final String TAG = getClass().getSimpleName();

    private ListView mListView; // 支持listview
    private ScrollView mScrollView; // 支持scrollview

    /**
     * Inflated once in the constructor and added to the ListView when it is first found; the three
     * fields below are looked up inside it.
     */
    private View mListViewFooter;
    private RelativeLayout layout_lv_load_footer;
    private ProgressBar lv_refresh_load_progress;
    private TextView lv_refresh_loadmore_text;

    /**
     * Inflated once in the constructor and appended to the ScrollView's inner LinearLayout when
     * the ScrollView is first found; the three fields below are looked up inside it.
     */
    private View mScrollViewFooter;
    private RelativeLayout layout_sv_load_footer;
    private ProgressBar sv_refresh_load_progress;
    private TextView sv_refresh_loadmore_text;

    private Resources res;

    private int mYDown; // 手指按下时的Y值
    /**
     * Latest raw Y of the finger; mYDown minus this is the upward drag tested by isPullUp, and
     * both are zeroed by setLoading(false).
     */
    private int mLastY;
    private boolean isLoading = false;// 是否正在加载
    private boolean isNoMore = false;// 是否全部加载完毕
    private boolean isHideFoot = false;// 隐藏底部

    private int mTouchSlop;// TouchSlop是系统所能识别的最小滑动距离

    private OnLoadListener mOnLoadListener;

    public RefreshLayout(Context context) {
        this(context, null);
    }

    /**
     * If inflation throws, the exception is printed and the footer fields stay null.
     */
    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            res = context.getResources();
            // Inflated with no parent; it is attached only once the matching child view is found
            // during layout.
            mListViewFooter = LayoutInflater.from(context)
                    .inflate(R.layout.listview_footer, null, false);

            mScrollViewFooter = LayoutInflater.from(context).inflate(
                    R.layout.scrollview_footer, null, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Children exist only once laid out, so the lookup is retried on each layout until a match
        // is found; after that the footer is not added again.
        if (mListView == null) {
            getListView();
        }

        if (mScrollView == null) {
            getScrollView();
        }
    }

    /**
     * Only the first child is checked; a ListView there is kept, and the footer's sub-views are
     * cached for setLoading, noMore and clearNoMore.
     */
    private void getListView() {
        int childs = getChildCount();
        if (childs > 0) {
            View childView = getChildAt(0);
            if (childView instanceof ListView) {
                mListView = (ListView) childView;
                // 设置滚动监听器给ListView
                mListView.setOnScrollListener(this);
                Log.d("View", "### 找到listview");

                // isHideFoot is read only here, so setHideFoot must be called before the first
                // layout; the sub-views are still cached, so state changes keep updating the
                // unattached footer.
                if (!isHideFoot) {
                    mListView.addFooterView(mListViewFooter);
                }
                layout_lv_load_footer = (RelativeLayout) mListViewFooter
                        .findViewById(R.id.layout_lv_load_footer);
                lv_refresh_load_progress = (ProgressBar) mListViewFooter
                        .findViewById(R.id.lv_refresh_load_progress);
                lv_refresh_loadmore_text = (TextView) mListViewFooter
                        .findViewById(R.id.lv_refresh_loadmore_text);
            }
        }
    }

    /**
     * Expects the ScrollView's first child to be a LinearLayout, else the cast throws
     * ClassCastException; the footer is appended so it sits below the content.
     */
    private void getScrollView() {
        int childs = getChildCount();
        if (childs > 0) {
            View childView = getChildAt(0);
            if (childView instanceof ScrollView) {
                mScrollView = (ScrollView) childView;
                // getChildAt returns null for an empty ScrollView, hence the null check.
                LinearLayout mLinearLayout = (LinearLayout) mScrollView.getChildAt(0);
                if (mLinearLayout != null) {
                    if (!isHideFoot) {
                        mLinearLayout.addView(mScrollViewFooter);
                    }
                }

                // The scrollview_footer layout is searched with the same ids as the ListView
                // footer.
                layout_sv_load_footer = (RelativeLayout) mScrollViewFooter
                        .findViewById(R.id.layout_lv_load_footer);
                sv_refresh_load_progress = (ProgressBar) mScrollViewFooter
                        .findViewById(R.id.lv_refresh_load_progress);
                sv_refresh_loadmore_text = (TextView) mScrollViewFooter
                        .findViewById(R.id.lv_refresh_loadmore_text);

                Log.d("View", "### 找到listview");
            }
        }
    }

    /**
     * 根据触摸事件执行不同的操作
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Handled in dispatch so every event is seen before SwipeRefreshLayout and the child get
        // it.
        int action = event.getAction();

        switch (action) {
            // Both points reset on down, so a move from an earlier gesture cannot count as a
            // pull-up.
            case MotionEvent.ACTION_DOWN:
                // 按下
                mYDown = mLastY = (int) event.getRawY();
                break;

            // Each move overwrites mLastY; the ListView path reads it later from onScroll.
            case MotionEvent.ACTION_MOVE:
                // 移动
                mLastY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                // 抬起
                if (mScrollView != null && !isLoading && isPullUp() && !isNoMore) {
                    // Uses the ScrollView's scroll offset and its content's height, with a 200px
                    // margin; as on the ListView path, only a pull-up while not loading and not at
                    // the end loads.
                    if ((mScrollView.getScrollY() + mScrollView.getHeight()) >= (mScrollView.getChildAt(0).getHeight() - 200)) {
                        // Example: scrollY 1000 and height 800 give 1800, which loads whenever the
                        // content is at most 2000px tall.
                        loadData();
                    }
                }
                break;
            default:
                break;
        }

        // The event is never consumed here, so pull-down refresh and child scrolling keep working.
        return super.dispatchTouchEvent(event);
    }

    /**
     * 是否可以加载更多
     */
    private boolean canLoad() {
        // Gate for the ListView path; isLoading keeps the many onScroll calls of one scroll to a
        // single load.
        return isBottom() && !isLoading && isPullUp() && !isNoMore;
    }

    /**
     * 判断是否到了最底部
     */
    private boolean isBottom() {
        // A list with fewer than 5 adapter items never loads more; otherwise the last adapter
        // index must be visible, e.g. with 20 items position 19.
        return mListView != null
                && mListView.getAdapter() != null
                && mListView.getAdapter().getCount() >= 5
                && (mListView
                .getLastVisiblePosition() == (mListView
                .getAdapter().getCount() - 1));
    }

    /**
     * 是否是上拉操作
     */
    private boolean isPullUp() {
        // Example: down at 900, now at 850 with slop 24 gives 50, a pull-up; a downward drag gives
        // a negative value and fails.
        return (mYDown - mLastY) >= mTouchSlop;
    }

    /**
     * With no listener nothing happens and isLoading stays false; with one, the gate is closed
     * before onLoad runs.
     */
    private void loadData() {
        if (mOnLoadListener != null) {
            // 设置状态
            setLoading(true);
            mOnLoadListener.onLoad();
        }
    }

    public void setHideFoot(boolean isHideFoot) {
        this.isHideFoot = isHideFoot;
    }

    /**
     * true shows spinner and loading text and clears isNoMore; false hides the spinner and shows
     * the done text. Missing footer views are skipped by the null checks, and a missing string is
     * printed and ignored.
     */
    public void setLoading(boolean loading) {
        isLoading = loading;
        if (isLoading) {
            // 还没加载完,设置footerView 处于加载中
            isNoMore = false;
            try {
                if (layout_lv_load_footer != null) {
                    layout_lv_load_footer.setVisibility(View.VISIBLE);
                    lv_refresh_load_progress.setVisibility(View.VISIBLE);
                    lv_refresh_loadmore_text.setText(res
                            .getString(R.string.xlistview_header_hint_loading));
                }

                if (layout_sv_load_footer != null) {
                    layout_sv_load_footer.setVisibility(View.VISIBLE);
                    sv_refresh_load_progress.setVisibility(View.VISIBLE);
                    sv_refresh_loadmore_text.setText(res
                            .getString(R.string.xlistview_header_hint_loading));
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        } else {
            // 加载完成,设置footerView 显示完成提示
            try {
                if (layout_lv_load_footer != null) {
                    layout_lv_load_footer.setVisibility(View.VISIBLE);
                    lv_refresh_load_progress.setVisibility(View.GONE);
                    lv_refresh_loadmore_text.setText(res
                            .getString(R.string.xlistview_footer_hint_done));
                }

                if (layout_sv_load_footer != null) {
                    layout_sv_load_footer.setVisibility(View.VISIBLE);
                    sv_refresh_load_progress.setVisibility(View.GONE);
                    sv_refresh_loadmore_text.setText(res
                            .getString(R.string.xlistview_footer_hint_done));
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
            // Zeroing both makes isPullUp false for any positive slop until the next down event
            // sets a new start point.
            mYDown = 0;
            mLastY = 0;
        }
    }

    public boolean getLoading() {
        return isLoading;
    }

    public void setOnLoadListener(OnLoadListener loadListener) {
        mOnLoadListener = loadListener;
    }

    /**
     * Scroll state is not used; every case does nothing.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        switch (scrollState) {
            // 当不滚动时
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Called on every scroll update of the ListView, so canLoad's flags keep it to one load at
        // a time.
        if (canLoad()) {
            loadData();
        }
    }

    /**
     * 加载更多（上拉刷新）监听器。使用者需要在回调方法获取数据。
     */
    public interface OnLoadListener {
        public void onLoad();
    }

    /**
     * getDeclaredMethod only finds a method declared by the class it is asked on, so the lookup is
     * made on SwipeRefreshLayout, which declares it, whatever subclass refreshLayout is. If the
     * lookup or the call fails, the stack trace is printed and the call is silently skipped.
     */
    public static void setRefreshing(SwipeRefreshLayout refreshLayout, boolean refreshing, boolean notify) {
        Class<? extends SwipeRefreshLayout> refreshLayoutClass = SwipeRefreshLayout.class;
        if (refreshLayoutClass != null) {
            try {
                Method setRefreshing = refreshLayoutClass.getDeclaredMethod("setRefreshing", boolean.class, boolean.class); // 第一个参数指定方法名，第二个参数指定形参类型
                setRefreshing.setAccessible(true);// 如果将此Method对象的 accessible标志设置为指示的布尔值 true，则该对象在使用时应该取消 Java 语言访问检查。
                // The two booleans are boxed for invoke; an exception thrown inside setRefreshing
                // arrives as InvocationTargetException.
                setRefreshing.invoke(refreshLayout, refreshing, notify); // 第一个参数是要调用的方法式属于哪个对象，第二个参数是调用该方法时传递的参数
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Blocks both load paths until clearNoMore or setLoading(true) and shows the no-more text
     * without a spinner; isLoading is left unchanged.
     */
    public void noMore() {
        isNoMore = true;
        try {
            if (layout_lv_load_footer != null) {
                layout_lv_load_footer.setVisibility(View.VISIBLE);
                lv_refresh_load_progress.setVisibility(View.GONE);
                lv_refresh_loadmore_text
                        .setText(res.getString(R.string.no_more));
            }

            if (layout_sv_load_footer != null) {
                layout_sv_load_footer.setVisibility(View.VISIBLE);
                sv_refresh_load_progress.setVisibility(View.GONE);
                sv_refresh_loadmore_text
                        .setText(res.getString(R.string.no_more));
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reopens loading after noMore and shows the spinner and loading text, the same look as
     * setLoading(true) but without setting isLoading.
     */
    public void clearNoMore() {
        isNoMore = false;
        try {
            if (layout_lv_load_footer != null) {
                layout_lv_load_footer.setVisibility(View.VISIBLE);
                lv_refresh_load_progress.setVisibility(View.VISIBLE);
                lv_refresh_loadmore_text
                        .setText(res
                                .getString(R.string.xlistview_header_hint_loading));
            }

            if (layout_sv_load_footer != null) {
                layout_sv_load_footer.setVisibility(View.VISIBLE);
                sv_refresh_load_progress.setVisibility(View.VISIBLE);
                sv_refresh_loadmore_text
                        .setText(res
                                .getString(R.string.xlistview_header_hint_loading));
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }
}
