/*
 * Binds a list of SceneInfo to rows that show each scene's image resource and name.
 */
package com.zalvavex.phone.run.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.bean.SceneInfo;

import java.util.ArrayList;

/**
 * Rows of the scene picker: the scene's picture with its name.
 */
public class SceneListAdapter extends BaseAdapter {
	private Activity activity;
	private ArrayList<SceneInfo> list;

	public SceneListAdapter(Activity activity, ArrayList<SceneInfo> list) {
		this.activity = activity;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled: a row is inflated only when there is none to reuse, and both views
		// are set on every call, so a reused row never keeps an earlier scene.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.scene_list_item, parent, false);
		}
		SceneInfo info = list.get(position);
		((ImageView) convertView.findViewById(R.id.thumb)).setImageResource(info.thumb);
		((TextView) convertView.findViewById(R.id.name)).setText(info.name);
		return convertView;
	}
}
