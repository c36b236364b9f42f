package com.zalvavex.phone.run.fragment.go;

import android.view.View;

import com.zalvavex.phone.run.adapter.ModePagerAdapter;

import java.util.ArrayList;

/**
 * The Go tab's pages (free run, plan run).
 */
public class GoPagerAdapter extends ModePagerAdapter {

	public GoPagerAdapter(ArrayList<View> views) {
		super(views);
	}
}
