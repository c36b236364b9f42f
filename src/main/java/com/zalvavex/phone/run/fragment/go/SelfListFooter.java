package com.zalvavex.phone.run.fragment.go;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.zalvavex.phone.run.R;

/**
 * Footer of the own-plans list: the button (self_foot_item) that opens the page to make a plan.
 */
public class SelfListFooter extends LinearLayout {

	public SelfListFooter(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.self_list_footer, this, true);
	}
}
