/*
 * Base fragment that gives subclasses an updateUI hook to override when the data they show
 * changes; the default does nothing.
 */
package com.zalvavex.phone.run.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * 数据源发生改变，需要更新UI时，调用该方法
     */
    public void updateUI() {
        // default do nothing
    }
}
