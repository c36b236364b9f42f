/*
 * Vertical list that sizes its rows to equal shares of its own height and styles the first five
 * visible rows like a wheel picker. The middle row is full size and opaque. The row count per
 * screen comes from the showItemCount attribute. onLayout uses it for row heights and also sets
 * how far scrollToItem advances before wrapping back to the top. The view listens to its own
 * scrolling: each scroll callback restyles the five slots, and when scrolling stops the list snaps
 * to a row and reports the third visible child's adapter position to the listener.
 */
package com.zalvavex.phone.run.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.util.HLog;

public class LvListView extends ListView implements AbsListView.OnScrollListener {
    private Context context;

    /**
     * 显示条目个数
     */
    private int showItemCount;
    /**
     * Child index that scrollToItem shrinks when it wraps to the top; nothing here changes it from
     * 0.
     */
    private int scaleFlagIndex = 0;
    // 是否为最后一部分
    private boolean lastFlag = false;
    // 步数
    private int step = 0;
    // 滑动总步数
    private int stepCount;
    // 单个条目高度;
    private int itemHeight;
    private LvListSelectListener mLvListSelectListener;
    public interface LvListSelectListener{
    	
    	/**
    	 * selectedPosition
    	 * <p>
    	 * 选择的索引位置
    	 * @param position
    	 */
    	void selectedPosition(int position);
    }
    public LvListSelectListener getmLvListSelectListener() {
		return mLvListSelectListener;
	}

	public void setmLvListSelectListener(LvListSelectListener mLvListSelectListener) {
		this.mLvListSelectListener = mLvListSelectListener;
	}

	/**
	 * showItemCount defaults to 0 when the attribute is absent, but onLayout divides by it, so
	 * layouts must give it a positive value.
	 */
	public LvListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.LvListView);
        showItemCount = a.getInt(R.styleable.LvListView_showItemCount, 0);
        a.recycle();
        // The list is its own scroll listener, which is what drives the per-slot styling and the
        // selection callback.
        setOnScrollListener(this);
    }

    public LvListView(Context context) {
        this(context, null);
        this.context = context;
    }

    public LvListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            // Integer division, e.g. a 500 px tall list with showItemCount 5 gives 100 px rows.
            itemHeight = getHeight() / showItemCount;
            for (int i = 0; i < getChildCount(); i++) {
                // Every child row must be a RelativeLayout or this cast throws.
                RelativeLayout relativeLayout = (RelativeLayout) getChildAt(i);
                LayoutParams layoutParams = new LayoutParams(
                        LayoutParams.MATCH_PARENT, itemHeight);
                relativeLayout.setLayoutParams(layoutParams);
            }
            // An adapter must be set before layout; with 12 items, stepCount is 10, so
            // scrollToItem visits positions 1 to 9 and then wraps.
            stepCount = getAdapter().getCount() - 2;
        }
    }

    /**
     * Animates over 500 ms; width follows the value directly while height is mapped into 0.4–1.0,
     * e.g. value 0.6 gives scaleY 0.76.
     */
    public void startScaleAnimator(final View view, final float from, final float to) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(from, to).setDuration(500);
        valueAnimator.start();
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = Float.parseFloat(animation.getAnimatedValue()
                        .toString());
                view.setScaleX(value);
                view.setScaleY(0.4f + 0.6f * value);
            }
        });
    }

    /**
     * Like the three-argument form but leaves scaleX alone and sets alpha to the fixed alphato on
     * every frame; a null view is ignored.
     */
    public void startScaleAnimator(final View view, final float from, final float to,final float alphato) {
        if(view == null)
        	return;
    	ValueAnimator valueAnimator = ValueAnimator.ofFloat(from, to).setDuration(500);
        valueAnimator.start();
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = Float.parseFloat(animation.getAnimatedValue()
                        .toString());
                view.setScaleY(0.4f + 0.6f * value);
                view.setAlpha(alphato);
            }
        });
    }

    /**
     * 滚动到指定条目
     */
    public void scrollToItem() {
        // Advances one row per call with a 500 ms scroll. When step reaches stepCount it resets to
        // 0, marks lastFlag, shrinks the flagged child and scrolls back to the top over 1000 ms.
        step++;
        if (step == stepCount) {
            step = 0;
            lastFlag = true;
            startScaleAnimator(getChildAt(scaleFlagIndex), 1f, 0.6f);
            smoothScrollToPositionFromTop(step, 0, 1000);
        } else {
            smoothScrollToPositionFromTop(step, 0, 500);
        }
    }
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case OnScrollListener.SCROLL_STATE_FLING:
                HLog.i("scrollState", "开始滚动：SCROLL_STATE_FLING", "");
                break;

            case OnScrollListener.SCROLL_STATE_IDLE:
            	// Snapping to the adapter position of the first visible child makes the list rest
            	// on a whole row rather than a partly scrolled one.
            	int positionNearly = view.getPositionForView(view.getChildAt(0));
                //这句话是比较完美的矫正第一个条目显示状态有误的问题;
                setSelection(positionNearly);
                // The third visible child is treated as the selected (middle) row; no callback
                // fires if fewer than three children are shown.
                View mView = view.getChildAt(2);
                if(mView!=null){
                	if(mLvListSelectListener!=null){
                		int positionSelected = view.getPositionForView(mView);
	                	mLvListSelectListener.selectedPosition(positionSelected);
	                	HLog.i("scrollState", "已经停止：SCROLL_STATE_IDLE", "positionSelected="+positionSelected);
                	}
                	
                }
                // Slots 0 and 4 get scale 0.6 and alpha 0.4, slots 1 and 3 get 0.8 and 0.6, and
                // slot 2 gets 1.0 and 1.0; missing slots are skipped by setScale.
                setScale(view.getChildAt(0),0.6f,0.4f);
                setScale(view.getChildAt(1),0.8f,0.6f);
                setScale(view.getChildAt(2),1.0f,1.0f);
                setScale(view.getChildAt(3),0.8f,0.6f);
                setScale(view.getChildAt(4),0.6f,0.4f);
                break;

            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                HLog.i("scrollState", "正在滚动：SCROLL_STATE_TOUCH_SCROLL", "");
                break;

            default:
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // 根据子条目的位置来设置缩放
    	try {
            // Runs on every scroll callback, so rows take their slot's style immediately as they
            // pass through positions, before the idle snap.
            setScale(view.getChildAt(0),0.6f,0.4f);
            setScale(view.getChildAt(1),0.8f,0.6f);
            setScale(view.getChildAt(2),1.0f,1.0f);
            setScale(view.getChildAt(3),0.8f,0.6f);
            setScale(view.getChildAt(4),0.6f,0.4f);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    /**
     * 设置alpha和y轴尺寸
     * @param view
     * @param y     y轴尺寸
     * @param alpahto   透明度
     */
    public void setScale(View view,float y,float alpahto){
    	if(view != null){
	    	view.setScaleY(y);
	    	view.setAlpha(alpahto);
    	}
    }
}
