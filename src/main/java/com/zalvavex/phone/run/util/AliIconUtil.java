/*
 * Sets the given TextView's typeface to Typeface.DEFAULT and changes nothing else about it.
 */
package com.zalvavex.phone.run.util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * 箭头、问号等图标文字。原图标字体不在工程中，这里用系统默认字体显示布局里的字符。
 */
public class AliIconUtil {

	public static void initIcon(Context context, TextView textView) {
		textView.setTypeface(Typeface.DEFAULT);
	}
}
