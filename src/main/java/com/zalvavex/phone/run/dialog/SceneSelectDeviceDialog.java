/*
 * Shows a scene device choice with phone, treadmill and cancel buttons. onCreate inflates the
 * layout and routes every button's clicks to onClick, which cancels the dialog when the cancel
 * button is tapped.
 */
package com.zalvavex.phone.run.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zalvavex.phone.run.R;

/**
 * 场景选择设备dialog
 */

public class SceneSelectDeviceDialog extends Dialog implements View.OnClickListener{

    public SceneSelectDeviceDialog(Context context) {
        super(context, R.style.closeDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = getLayoutInflater().inflate(R.layout.dialog_scene_select_device, null);
        setContentView(view);
        Button btn_on_phone = (Button) view.findViewById(R.id.btn_on_phone);
        Button btn_on_treadmill = (Button) view.findViewById(R.id.btn_on_treadmill);
        Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
        btn_on_phone.setOnClickListener(this);
        btn_on_treadmill.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Cases match view ids from the layout; an id that is not listed leaves the dialog open.
        switch(v.getId()) {
            case R.id.btn_cancel:
                cancel();
                break;
        }
    }
}
