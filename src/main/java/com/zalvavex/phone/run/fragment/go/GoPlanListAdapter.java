/*
 * Renders sports plans as list rows showing a title, a distance/time line, a calorie line and an
 * image, and reuses row views through a ViewHolder stored as the view tag. It reads the very list
 * object its creator passed in, so the caller's changes and clear() act on the same data the
 * adapter shows.
 */
package com.zalvavex.phone.run.fragment.go;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.bean.SportsPlan;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class GoPlanListAdapter extends BaseAdapter {
    private final String TAG = getClass().getSimpleName();

    private Context mContext;
    private LayoutInflater mInflator;
    private ArrayList<SportsPlan> mItemList;

    /**
     * Stores the given list itself, not a copy; it must not be null, because getCount, getItem and
     * clear use it directly.
     */
    public GoPlanListAdapter(Context context,
                             ArrayList<SportsPlan> list) {
        mContext = context;
        mItemList = list;
        mInflator = LayoutInflater.from(context);
    }

    /**
     * Empties the shared list but sends no change notification itself.
     */
    public void clear() {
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

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder viewHolder;
        if (view == null) {
            view = mInflator.inflate(R.layout.plan_recommend_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.img_item = (ImageView)view.findViewById(R.id.img_item);
            viewHolder.plan_title = (TextView) view.findViewById(R.id.plan_title);
            viewHolder.plan_info = (TextView) view.findViewById(R.id.plan_info);
            viewHolder.plan_heat = (TextView) view.findViewById(R.id.plan_heat);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        SportsPlan sportsPlan = mItemList.get(i);

        viewHolder.plan_title.setText(sportsPlan.getName());

        String meter = mContext.getResources().getString(R.string.meter);
        String minutes = mContext.getResources().getString(R.string.minutes);
        String kcal = mContext.getResources().getString(R.string.kcal2);

        // A plan with distance 5000 and time 30 shows "5000" + meter + "/30" + minutes; the
        // numbers appear as returned, with no unit conversion.
        viewHolder.plan_info.setText(sportsPlan.getDistance() + meter + "/" + sportsPlan.getTime() + minutes);

        // The calorie value is shown as returned, followed by the kcal2 string.
        viewHolder.plan_heat.setText(sportsPlan.getCalorie() + kcal);

        // With no URL, a recycled row drops the picture it was showing or loading for another plan.
        if (!TextUtils.isEmpty(sportsPlan.getUrl())) {
            ImageLoader.getInstance().displayImage(sportsPlan.getUrl(), viewHolder.img_item);
        } else {
            ImageLoader.getInstance().cancelDisplayTask(viewHolder.img_item);
            viewHolder.img_item.setImageResource(R.drawable.run_plan_img_shape);
        }

        return view;
    }

    static class ViewHolder {
        TextView plan_title;
        TextView plan_info;
        TextView plan_heat;
        ImageView img_item;
    }
}
