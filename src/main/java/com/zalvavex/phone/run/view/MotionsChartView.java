/*
 * Horizontally draggable line chart that draws up to ten data columns, spaced one-sixth of the
 * screen width apart, over six labelled value rows. setData stores the labels and values, derives
 * the row labels and resets the drag state. onTouchEvent moves offsetX with the finger and
 * redraws. During a drag drawDay uses the raw offset. Otherwise it snaps offsetX to a whole
 * column, highlights the column under the fixed centre marker and reports that column's index to
 * the listener. Curve segments touching a value at or below zero are drawn dashed.
 */
package com.zalvavex.phone.run.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.zalvavex.phone.run.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class MotionsChartView extends View {
	
	public interface MotionsChartViewSelectListener {

		/**
		 * select 回调，返回中间选点
		 * @param index
		 */
		public void select(int index);
	}
	
	
	/**
	 * Screen position of one plotted value; isZero marks values at or below zero so their curve
	 * segments use the dashed paint.
	 */
	class XYPoint{
		public float x;
		public float y;
		public boolean isZero = false;
	}

	private int width = 0;
	private int height = 0;
	private float density = 0;
	private int typeDate = 0;
	private Resources res;
	private int normalColor;
	private int selectColor;
	private int curveColor;		//折线颜色
	private MotionsChartViewSelectListener listener;
	
	private int windowWidth;
	
	public MotionsChartView(Context context) {
		super(context);
		initView();
	}
	
	public MotionsChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}
	
	public MotionsChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	private void initView() {
		res = this.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		density = dm.density;
		normalColor = res.getColor(R.color.theme_light_line_color);
		selectColor = res.getColor(R.color.theme_blue_color);
		curveColor = res.getColor(R.color.theme_btn_enable_color);
		// Column spacing and the centre marker use this screen width, not the view's measured
		// width.
		windowWidth = dm.widthPixels;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		drawDay(canvas);
		super.onDraw(canvas);
		
	}
	
	private void drawDay(Canvas canvas) {
		if(ifSetdata) {
			Paint paintText = new Paint();
			paintText.setColor(normalColor);
			paintText.setTextSize(10 * density);
			paintText.setTextAlign(Paint.Align.CENTER);	//绘制起始点为x轴中点
			paintText.setStyle(Paint.Style.FILL);
			paintText.setAntiAlias(true);
			
			Paint paintLine = new Paint();
			paintLine.setColor(normalColor);
			paintLine.setStrokeWidth(density);
			paintLine.setStyle(Paint.Style.STROKE);
			paintLine.setAntiAlias(true);
			
			Paint paintCurve = new Paint();				//曲线画笔
			paintCurve.setColor(curveColor);
			paintCurve.setStrokeWidth(density);
			paintCurve.setStyle(Paint.Style.STROKE);
			paintCurve.setAntiAlias(true);

			Paint paintDotted = new Paint();				//虚线画笔
			paintDotted.setStyle(Paint.Style.STROKE);
			paintDotted.setColor(curveColor);
			paintDotted.setStrokeWidth(density);
			
			PathEffect effects = new DashPathEffect(new float[]{5,5,5,5},1);
			paintDotted.setPathEffect(effects);

			Paint paintPoint = new Paint();				//点画笔
			paintPoint.setColor(curveColor);
			paintPoint.setStrokeWidth(density * 3);
			paintPoint.setStyle(Paint.Style.FILL);
			paintPoint.setAntiAlias(true);
			
			int itemWidth = windowWidth / 6;			//item宽度

			// The height is split into seven bands; the top six hold value rows and the last one
			// holds the x-axis labels below itemBottomY.
			int itemHeight = height / 7;				//条目高度
			
			int itemBottomY = height - ( height / 7 );
			
			float itemYValue = 0;						//单位值
			
			float itemYValueScale = 0;					//单位值所得实际像素
			
			try {
				// One row spans (max - min) / 5 units. For example, height 700, max 100 and min 0
				// give 20 units per 100 px row, a scale of 5 px per unit. Too few row labels
				// leaves the scale at 0.
				itemYValue = yLabArr.get(0) - yLabArr.get(1);
				if (0 != itemYValue)
					itemYValueScale = (float)itemHeight / itemYValue;
			} catch (Exception e) {
				e.printStackTrace();
			}

			//绘制七条横线
			DecimalFormat decimalFormat=new DecimalFormat("#0.0");
			
			for (int i = 0; i < 7; i++) {
				canvas.drawLine(0, i * itemHeight, width, i * itemHeight, paintLine);
				if (i <= 5) {
					try {
						canvas.drawText(decimalFormat.format(yLabArr.get(i)), 15 * density, i * itemHeight + 10 * density, paintText);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			float startX = 0;
			float stopX = 0;
			
			ArrayList<XYPoint> XYPointList = new ArrayList<XYPoint>();
			if (1 == action_type || 0 == action_type) {
				// Ten columns from i = -2 to 7 map to data indices 0 to 9. A value missing at an
				// index throws inside the try, so that point is skipped.
				for (int i = -2; i < 8 ; i++) {
					startX = offsetX + i * itemWidth;
					stopX = startX;
					canvas.drawLine(startX, 0, stopX, itemBottomY, paintLine);
					try {
						if (i + 2 < xLabArr.size()) {
							canvas.drawText(xLabArr.get(i + 2), startX, itemBottomY + ( 15 * density ), paintText);
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					XYPoint xyPoint;
					float hValue = 0;
					try {
						hValue = yValueArr.get(i + 2);
						xyPoint = new XYPoint();
						xyPoint.y = getYheight(maxValue, itemYValueScale, hValue, itemHeight);
						xyPoint.x = startX;
						if (hValue <= 0)
							xyPoint.isZero = true;
						canvas.drawPoint(xyPoint.x, xyPoint.y, paintPoint);						
						XYPointList.add(xyPoint);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Drawing during a touch leaves the mode at 0, so the next redraw still uses the
				// raw offset until an up or cancel sets it to 2.
				action_type = 0;
			}else {
				// 松手后对齐到最近的条目
				int remainX = offsetX % itemWidth;
				int remainX_ = Math.abs(remainX);
				if (remainX_ > itemWidth / 2) {
					if (offsetX > 0) {
						offsetX = offsetX - remainX + itemWidth;
					}else {
						offsetX = offsetX - remainX - itemWidth;
					}
				}else {
					offsetX = offsetX - remainX;
				}
				// The column with data index 5 - offsetX / itemWidth lands at 3 × itemWidth, the
				// screen centre. For example, offsetX 360 selects index 3. This index is not
				// limited to the data's range.
				int selectPosition = 5 - offsetX / itemWidth;
				if (null != listener) {
					listener.select(selectPosition);
				}
				for (int i = -2; i < 8 ; i++) {
					startX = offsetX + i * itemWidth;
					stopX = startX;
					canvas.drawLine(startX, 0, stopX, itemBottomY, paintLine);
					// Only the selected column's label and point use selectColor; the paints are
					// switched back to normalColor afterwards.
					if (i + 2 == selectPosition) {
						paintText.setColor(selectColor);
						paintPoint.setColor(selectColor);
					}
					try {
						if (i + 2 < xLabArr.size()) {
							canvas.drawText(xLabArr.get(i + 2), startX, itemBottomY + ( 15 * density ), paintText);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					XYPoint xyPoint;
					float hValue = 0;
					try {
						hValue = yValueArr.get(i + 2);
						xyPoint = new XYPoint();
						xyPoint.y = getYheight(maxValue, itemYValueScale, hValue, itemHeight);
						xyPoint.x = startX;
						canvas.drawPoint(xyPoint.x, xyPoint.y, paintPoint);						
						if (hValue <= 0)
							xyPoint.isZero = true;
						XYPointList.add(xyPoint);
						if (i + 2 == selectPosition) {
							paintText.setColor(normalColor);
							paintPoint.setColor(normalColor);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (i + 2 == selectPosition) {
						paintText.setColor(normalColor);
						paintPoint.setColor(normalColor);
					}
				}
			}
			
			int size = XYPointList.size() - 1;
			for (int i = 0; i < size; i++) {
				try {
					XYPoint p1 = XYPointList.get(i);
					XYPoint p2 = XYPointList.get(i+1);

					float midX = ( p1.x + p2.x) / 2;
					Path curvePath = new Path();
					curvePath.moveTo(p1.x, p1.y);
					// Both control points sit at the midpoint x, one at each end's y, giving an
					// S-shaped link that leaves and enters each point horizontally.
					curvePath.cubicTo(midX, p1.y, midX, p2.y, p2.x, p2.y);
					
					if (p1.isZero || p2.isZero) {
						canvas.drawPath(curvePath, paintDotted);
					}else {
						canvas.drawPath(curvePath, paintCurve);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Baseline one pixel-density above the bottom with a 6 dp tall triangular notch at the
			// screen centre, marking the selection position.
			Path bottomPath = new Path();
			bottomPath.moveTo(0, height - density);
			bottomPath.lineTo(windowWidth / 2 - 6 * density, height - density);
			bottomPath.lineTo(windowWidth / 2, height - density * 7);
			bottomPath.lineTo(windowWidth / 2 + 6 * density, height - density);
			bottomPath.lineTo(windowWidth, height - density);
			
			canvas.drawPath(bottomPath, paintLine);

			paintLine.setColor(selectColor);
			canvas.drawLine(windowWidth / 2, 0, windowWidth / 2, itemBottomY, paintLine);
			
		}
	}
	
	private void drawWeek() {
		
	}
	
	private void drawMonth() {
		
	}
	
	private void drawAll() {
		
	}
	
	private float getYheight(float max, float itemScael,float value, int height) {
		float Yheight = 0;
		// A zero value is pinned to the 0 row (five rows down), while other values are measured
		// down from the maximum using the per-unit scale.
		if (0 == value) {
			Yheight = 5 * height;
		}else {
			Yheight = ( max - value ) * itemScael;
		}
		return Yheight;
	}

	ArrayList<String> xLabArr = new ArrayList<String>();
	ArrayList<Float> yLabArr = new ArrayList<Float>();
	ArrayList<Float> yValueArr = new ArrayList<Float>();
	float minValue = 0;
	float maxValue = 0;
	
	private int lastX = 0;
	private int offsetX = 0;
	/**
	 * -1 is the state after setData, so the first draw goes through the snapping branch with
	 * offset 0 and reports index 5.
	 */
	private int action_type = -1;			//0:down  1:move 2:up/cancel
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int X = (int)event.getRawX();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:{
				action_type = 0;
				lastX = X;
				break;
			}
			case MotionEvent.ACTION_MOVE:{
				// Raw screen x is used, so movement is tracked even if the view itself shifts;
				// offsetX has no bounds.
				offsetX = offsetX + ( X - lastX );
				action_type = 1;
				invalidate();
				lastX = X;
				break;
			}
			case MotionEvent.ACTION_UP:{
				action_type = 2;
				offsetX = offsetX + ( X - lastX );
				invalidate();
				lastX = X;
				break;
			}
			case MotionEvent.ACTION_CANCEL:{
				action_type = 2;
				offsetX = offsetX + ( X - lastX );
				invalidate();
				lastX = X;
				break;
			}
				
	     default:
	    	 break;
		}
		// Every touch event is consumed, including those the switch ignores.
		return true;
	}
	
	boolean ifSetdata = false;
	
	public void setData(int typeDate, ArrayList<String> xLabArr, ArrayList<Float> yValueArr, float maxValue, float minValue) {
		try {
			this.typeDate = typeDate;
			// The caller's lists are kept, not copied, so later changes to them show on the next
			// redraw.
			this.xLabArr = xLabArr;
			this.yValueArr = yValueArr;
			this.maxValue = maxValue;
			this.minValue = minValue;
			float max_min = (this.maxValue - this.minValue) / 5;
			yLabArr.clear();
			for (int i = 0; i < 6; i++) {
				if (5 == i)
					yLabArr.add(0f);
				else {
					// Five labels step down from the maximum by a fifth of the range, and the
					// sixth is always 0. For example, max 100 and min 50 give 100, 90, 80, 70, 60,
					// 0.
					yLabArr.add(maxValue - i * max_min);
				}
			}
			ifSetdata = true;
			lastX = 0;
			offsetX = 0;
			action_type = -1;
			this.invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width limit is replaced by an AT_MOST bound of Integer.MAX_VALUE >> 2 while the
		// height keeps the parent's spec. The horizontal grid lines are drawn across the resulting
		// width.
		int widthSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthSpec, heightMeasureSpec);
		this.width = this.getMeasuredWidth();
		this.height = this.getMeasuredHeight();
	}

	public MotionsChartViewSelectListener getListener() {
		return listener;
	}

	public void setListener(MotionsChartViewSelectListener listener) {
		this.listener = listener;
	}
}
