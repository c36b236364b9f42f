/*
 * Draws plan steps as a bar chart: a horizontal row of vertical columns, each a stack of max_speed
 * image pieces with the bottom ones filled and the rest transparent. The columns are built once in
 * onLayout, after the view has a measured size. Later calls to setSteps, setSpeed and
 * setRunningIndex only swap piece images through updateStatus. The static GVariable.chartIndex is
 * shared state that marks the current column: columns before it use runnedIMG, the column at it
 * uses runningIMG, and columns after it use unRunIMG. A step's speed is rounded up to whole tens
 * to get the number of filled pieces.
 */
package com.zalvavex.phone.run.activity.run;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.bean.PlanStep;
import com.zalvavex.phone.run.config.GVariable;
import com.zalvavex.phone.run.util.OtherUtils;

import java.util.ArrayList;

public class PlanChartView extends LinearLayout {
	private final String TAG = getClass().getSimpleName();
	private Context mContext;
	private View.OnClickListener mOnClickListener;
	
	/**
	 * Columns with no matching step use this value, so they get zero filled pieces and stay fully
	 * transparent.
	 */
	private int default_speed = 0;
	/**
	 * Number of pieces in each column, which is also the top of the scale; with 18, a step speed
	 * of 171 to 180 or more fills the whole column.
	 */
	private int max_speed = 18;							// 竖行个数
	/**
	 * Number of columns built; it may differ from steps.size(), so extra columns stay empty and
	 * extra steps are never shown.
	 */
	private int step_number = 12;
	
	private int chartHeight;							//图表的高度
	private int pieceHeight;							//每一块的高度
	/**
	 * Half a dip in pixels, used as piece padding (doubled on the sides) so gaps appear between
	 * pieces.
	 */
	private int dp;										// 分割线所占像素

	private int itemWidth;								//每项的宽度

	private int unRunIMG = R.drawable.plan_run_no;		//未到的时间段图片
	private int runningIMG = R.drawable.plan_run_begin;	//正在进行的时间段图片
	private int runnedIMG = R.drawable.plan_run_over;	//已经过去的时间段图片

	private ArrayList<PlanStep> steps = new ArrayList<PlanStep>(); 

	public PlanChartView(Context context) {
		super(context);
		unRunIMG = R.drawable.plan_run_no;
		runningIMG = R.drawable.plan_run_begin;
		runnedIMG = R.drawable.plan_run_over;
		initView(context);
	}

	public PlanChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		unRunIMG = R.drawable.plan_run_no;
		runningIMG = R.drawable.plan_run_begin;
		runnedIMG = R.drawable.plan_run_over;
		
		// Styleable values are read by index (0 for pieces per column, 1 for columns) and clamped
		// to at least 1, so the divisions in onLayout never divide by zero.
		TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.PlanChart); 
		max_speed = mTypedArray.getInteger(0, 18);
		step_number = mTypedArray.getInteger(1, 12);
		if (max_speed < 1) {
			max_speed = 1;
		}
		if (step_number < 1) {
			step_number = 1;
		}
		
		initView(context);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Children are built only on the first layout; later layouts keep the existing columns, so
		// itemWidth and pieceHeight keep their first measured values.
		if (getChildCount() <= 0) {
			setGravity(Gravity.CENTER);
			// Integer division drops the remainder, e.g. 605 px over 12 columns gives 50 px each;
			// the centre gravity set above centres the leftover space.
			itemWidth = getMeasuredWidth() / step_number;
			chartHeight = getMeasuredHeight();
			// For example, a 360 px chart with 18 pieces gives pieces 20 px tall.
			pieceHeight = chartHeight / max_speed;
			dp = OtherUtils.dip2px(mContext, 0.5f);
			for (int i = 0; i < step_number; i++) {
				
				LinearLayout itemView = new LinearLayout(mContext);
				itemView.setOrientation(LinearLayout.VERTICAL);
				itemView.setGravity(Gravity.BOTTOM);
				
				// 设置每一列的高度
				int speed = default_speed;
				// Rounds speed up to tens: 95 gives 9+1 = 10 filled pieces, 90 gives 9, and 0
				// gives none.
				if (steps != null && i < steps.size()) {
					if(steps.get(i).getSpeed()%10>0){
						speed=steps.get(i).getSpeed()/10+1;
					}else{
						speed=steps.get(i).getSpeed()/10;
					}
				}
				
				// Child 0 is the top of the vertical column, so piece j is filled when max_speed -
				// j <= speed; with 18 pieces and speed 10, pieces 0 to 7 are transparent and 8 to
				// 17 are filled.
				for (int j = 0; j < max_speed; j++) {
					if(i<GVariable.chartIndex){
						if((max_speed-j)>speed){
							ImageView piece = new ImageView(mContext);
							piece.setScaleType(ScaleType.FIT_XY);
							piece.setPadding(dp*2, dp, dp*2, dp);
							piece.setImageResource(R.mipmap.transparent);
							itemView.addView(piece);
							piece.setLayoutParams(new LayoutParams(itemWidth, pieceHeight));
						}else{
							ImageView piece = new ImageView(mContext);
							piece.setScaleType(ScaleType.FIT_XY);
							piece.setPadding(dp*2, dp, dp*2, dp);
							piece.setImageResource(runnedIMG);
							itemView.addView(piece);
							piece.setLayoutParams(new LayoutParams(itemWidth, pieceHeight));
						}
					}else if(i>GVariable.chartIndex){
						if((max_speed-j)>speed){
							ImageView piece = new ImageView(mContext);
							piece.setScaleType(ScaleType.FIT_XY);
							piece.setPadding(dp*2, dp, dp*2, dp);
							piece.setImageResource(R.mipmap.transparent);
							itemView.addView(piece);
							piece.setLayoutParams(new LayoutParams(itemWidth, pieceHeight));
						}else{
							ImageView piece = new ImageView(mContext);
							piece.setScaleType(ScaleType.FIT_XY);
							piece.setPadding(dp*2, dp, dp*2, dp);
							piece.setImageResource(unRunIMG);
							itemView.addView(piece);
							piece.setLayoutParams(new LayoutParams(itemWidth, pieceHeight));
						}
					}else{
						if((max_speed-j)>speed){
							ImageView piece = new ImageView(mContext);
							piece.setScaleType(ScaleType.FIT_XY);
							piece.setPadding(dp*2, dp, dp*2, dp);
							piece.setImageResource(R.mipmap.transparent);
							itemView.addView(piece);
							piece.setLayoutParams(new LayoutParams(itemWidth, pieceHeight));
						}else{
							ImageView piece = new ImageView(mContext);
							piece.setScaleType(ScaleType.FIT_XY);
							piece.setPadding(dp*2, dp, dp*2, dp);
							piece.setImageResource(runningIMG);
							itemView.addView(piece);
							piece.setLayoutParams(new LayoutParams(itemWidth, pieceHeight));
						}
					}
				}
				
				addView(itemView);
				// Each column spans the full chart height, and its pieces stack from the bottom
				// because of BOTTOM gravity.
				itemView.setLayoutParams(new LayoutParams(itemWidth, chartHeight));
			}
		}
	}
	
	/**
	 * Writes the shared static index first, because setSpeed and updateStatus both read it. With
	 * isFree, GVariable.speed is copied into the new current step before the redraw.
	 */
	public void setRunningIndex(int index, boolean isFree){
		GVariable.chartIndex = index;
		if (isFree) setSpeed(GVariable.speed);
		updateStatus();
	}
	
	public void setSpeed(int speed){
		// An index outside the list, such as -1, is ignored. The PlanStep is changed in place, and
		// setSteps copies references only, so the caller's step object changes too.
		if (GVariable.chartIndex >= 0 && GVariable.chartIndex < steps.size()){
			PlanStep step = steps.get(GVariable.chartIndex);
			step.setSpeed(speed);
			updateStatus();
		}
	}

	/**
	 * Copies the elements into this view's own list, so later changes to the caller's list are not
	 * seen here, while the PlanStep objects themselves are shared.
	 */
	public void setSteps(ArrayList<PlanStep> steps){
		this.steps.clear();
		this.steps.addAll(steps);
		updateStatus();
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

	/**
	 * A zero itemWidth means onLayout has not built the columns yet; data set before then is drawn
	 * from steps when the columns are first built.
	 */
	private void updateStatus() {
		if (itemWidth == 0)
			return;
		
		// Assumes every child column holds max_speed ImageViews in the order onLayout added them,
		// with child j matching the same j test.
		for (int i = 0; i < getChildCount(); i++) {
			LinearLayout itemView = (LinearLayout) getChildAt(i);
			// 设置每一列的高度
			int speed = default_speed;
			if (steps != null && i < steps.size()) {
				if(steps.get(i).getSpeed()%10>0){
					speed=steps.get(i).getSpeed()/10+1;
				}else{
					speed=steps.get(i).getSpeed()/10;
				}
			}
			for (int j = 0; j < max_speed; j++) {
				if(i<GVariable.chartIndex){
					if((max_speed-j)>speed){
						ImageView piece = (ImageView) itemView.getChildAt(j);
						piece.setImageResource(R.mipmap.transparent);
					}else{
						ImageView piece = (ImageView) itemView.getChildAt(j);
						piece.setImageResource(runnedIMG);
					}
				}else if(i>GVariable.chartIndex){
					if((max_speed-j)>speed){
						ImageView piece = (ImageView) itemView.getChildAt(j);
						piece.setImageResource(R.mipmap.transparent);
					}else{
						ImageView piece = (ImageView) itemView.getChildAt(j);
						piece.setImageResource(unRunIMG);
					}
				}else{
					if((max_speed-j)>speed){
						ImageView piece = (ImageView) itemView.getChildAt(j);
						piece.setImageResource(R.mipmap.transparent);
					}else{
						ImageView piece = (ImageView) itemView.getChildAt(j);
						piece.setImageResource(runningIMG);
					}
				}
			}
		}
	}
	
	private void initView(Context context){
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.BOTTOM);
		mContext = context;
	}

}
