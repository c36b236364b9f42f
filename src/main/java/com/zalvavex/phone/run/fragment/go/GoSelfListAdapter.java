/*
 * Adapts a list of SportsPlan objects to rows of plan_self_list_item showing each plan's name, a
 * distance-and-time line and a calorie line. The adapter keeps the caller's list itself rather
 * than a copy, so getView always reads the list's current contents.
 */
package com.zalvavex.phone.run.fragment.go;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.bean.SportsPlan;
import com.zalvavex.phone.run.util.HLog;

import java.util.ArrayList;

public class GoSelfListAdapter extends BaseAdapter {

    private final String TAG = this.getClass().getSimpleName();
    private LayoutInflater mInflator;
    private ArrayList<SportsPlan> mItemList;
    private Context mContext;

    public GoSelfListAdapter(Context context, ArrayList<SportsPlan> itemList) {
        mContext = context;
        mItemList = itemList;
        mInflator = LayoutInflater.from(context);
    }

    /**
     * Empties the caller's list too, since mItemList is that same object; the ListView updates
     * only after notifyDataSetChanged.
     */
    public void clear(){
        mItemList.clear();
    }

    @Override
    public int getCount() {
        return mItemList.size();
    }

    @Override
    public Object getItem(int i) {
        return mItemList.get(i);
    }

    /**
     * The row id is just the position, so ids are not stable when the list changes.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder viewHolder = null;
        // A new row is inflated only when no recycled view is offered; recycled rows reuse the
        // holder stored in their tag.
        if (view == null) {
            view = mInflator.inflate(R.layout.plan_self_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.img_item = (ImageView)view.findViewById(R.id.img_item);
            viewHolder.plan_title = (TextView) view.findViewById(R.id.plan_title);
            viewHolder.plan_info = (TextView) view.findViewById(R.id.plan_info);
            viewHolder.plan_heat = (TextView) view.findViewById(R.id.plan_heat);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        HLog.e(TAG, "getView", "i="+i);

        SportsPlan item = mItemList.get(i);
        viewHolder.plan_title.setText(item.getName());
        // For example, a distance of 3000 and a time of 20 give "3000米/20分钟".
        viewHolder.plan_info.setText(item.getDistance()+"米/"+item.getTime()+"分钟");
        viewHolder.plan_heat.setText("消耗"+item.getCalorie()+"千卡");

        return view;
    }

    static class ViewHolder {
        ImageView img_item;
        TextView plan_title;
        TextView plan_info;
        TextView plan_heat;
    }
}
