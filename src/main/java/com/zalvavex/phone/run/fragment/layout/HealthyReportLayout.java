/*
 * Fills a health report screen from a server response and handles its buttons. The constructor
 * looks up every label inside the given view and at once requests the weight detail. When the
 * reply parses, analysisData writes each non-empty field into its label and places a BMI marker
 * along a bar. Clicks open the weight history screen, an explanation web page, or a confirm dialog
 * whose delete request is followed by a fresh user-info request that is saved to preferences. Both
 * weight requests need a session with a token, and the delete request and any non-default detail
 * request take the record id from the hosting activity's intent.
 */
package com.zalvavex.phone.run.fragment.layout;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvavex.phone.run.HkApplication;
import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.activity.MenuWeightHistoryActivity;
import com.zalvavex.phone.run.activity.WebViewActivity;
import com.zalvavex.phone.run.bean.UserSession;
import com.zalvavex.phone.run.db.PreferenceUtil;
import com.zalvavex.phone.run.dialog.DelectDialog;
import com.zalvavex.phone.run.net.ApiUtil;
import com.zalvavex.phone.run.net.Urls;
import com.zalvavex.phone.run.util.AliIconUtil;
import com.zalvavex.phone.run.util.BitmapUtil;
import com.zalvavex.phone.run.util.HLog;
import com.okhttp.OkHttpUtils;
import com.okhttp.builder.GetBuilder;
import com.okhttp.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONObject;

/**
 * 健康報告  界面
 */
public class HealthyReportLayout implements View.OnClickListener {

    private final String TAG = getClass().getSimpleName();
    /**
     * Container passed in by the caller; every lookup runs against it, and getView returns a child
     * of it rather than this view.
     */
    private View mView;
    private LinearLayout mLinearLayout;
    private Resources res;
    private FragmentActivity activity;

    /**
     * Written only by analysisData; each label keeps its layout text until a response carries a
     * non-empty value for it.
     */
    private TextView current_weight_lab, healthy_condition, whr_lab, standard_weight_lab, lower_weight_lab,
            current_bmi_lab;   // 体重  标准体重  低于标准  bmi


    private RelativeLayout main_layout;

    /**
     * view must already contain every id looked up in initView, since none of the
     * lookups are null-checked.
     */
    public HealthyReportLayout(FragmentActivity mActivity, View view) {
        super();
        activity = mActivity;
        res = mActivity.getResources();
        // activity, res and mView are all assigned before initView runs, since it passes activity
        // to the icon and network code and reads every control from mView.
        mView = view;
        // 建立控制项
        initView();

    }

    /**
     * Returns the l_healthy_report container found in initView, not the view given to the
     * constructor.
     */
    public View getView() {
        return mLinearLayout;
    }

    private void initView() {
        mLinearLayout = (LinearLayout) mView.findViewById(R.id.l_healthy_report);
        // The delete button gets a listener but starts hidden, so its dialog path runs only if
        // something makes it visible again.
        Button button_delect = (Button) mView.findViewById(R.id.button_delect);
        button_delect.setOnClickListener(this);
        button_delect.setVisibility(View.GONE);
        this.main_layout = (RelativeLayout) mView.findViewById(R.id.main_layout);
        //  健康报告  体重  标准体重  低于标准  bmi
        this.current_weight_lab = (TextView) mView.findViewById(R.id.current_weight_lab);
        this.healthy_condition = (TextView) mView.findViewById(R.id.healthy_condition);
        this.whr_lab = (TextView) mView.findViewById(R.id.whr_lab);
        this.standard_weight_lab = (TextView) mView.findViewById(R.id.standard_weight_lab);
        this.lower_weight_lab = (TextView) mView.findViewById(R.id.lower_weight_lab);
        this.current_bmi_lab = (TextView) mView.findViewById(R.id.current_bmi_lab);
        this.btn_tzqx = (Button) mView.findViewById(R.id.btn_tzqx);
        btn_tzqx.setOnClickListener(this);
        TextView tx_mark1 = (TextView) mView.findViewById(R.id.standard_weight_lab_question);
        AliIconUtil.initIcon(activity, tx_mark1);
        tx_mark1.setOnClickListener(this);
        TextView tx_mark2 = (TextView) mView.findViewById(R.id.lower_weight_lab_question);
        AliIconUtil.initIcon(activity, tx_mark2);
        tx_mark2.setOnClickListener(this);
        TextView tx_mark3 = (TextView) mView.findViewById(R.id.current_bmi_lab_question);
        AliIconUtil.initIcon(activity, tx_mark3);
        tx_mark3.setOnClickListener(this);

        bmi_progress_layout = (RelativeLayout) mView.findViewById(R.id.bmi_progress_layout);
        Intent intent = activity.getIntent();
        boolean fromMine = intent.getBooleanExtra("fromMine", false);
        // Passing true leaves out the id parameter, so this first load asks the server without a
        // record id.
        detailWeight(true);


    }

    // bmi图标根据当前bmi计算位置
    private void setCurrentBMIPoint(float bmi) {
        // 屏幕宽度
        int windowWidth = res.getDisplayMetrics().widthPixels;
        // 标准体重点前面宽度占总宽度的比
        float fPart1 = 20f;
        // 标准体重点到超重点宽度占总宽度的比
        float fPart2 = 13f;
        // 超重点到肥胖点宽度占总宽度的比
        float fPart3 = 50f;
        // 到肥胖点之后占总宽度的比
        float fPart4 = 17f;
        // The four parts add up to 100, so one part is a hundredth of the screen width; the BMI
        // ranges 0–20, 20–22.6, 22.6–30 and 30–40 are stretched onto 20, 13, 50 and 17 parts.
        float fAll = fPart1 + fPart2 + fPart3 + fPart4;
        // 1份的宽
        float fWidth = (float) windowWidth / fAll;
        // 到标准体重线之前的宽
        float fWidth1 = fPart1 * fWidth;
        // 到超重点之前的宽
        float fWidth2 = fPart2 * fWidth;
        // 到肥胖点之前的宽
        float fWidth3 = fPart3 * fWidth;
        // 到肥胖点之后的宽
        float fWidth4 = fPart4 * fWidth;

        // Each branch adds the full widths of the earlier segments plus a linear share of its own;
        // on a 1080 px screen, BMI 25 gives 216 + 140.4 + 540 / 7.4 × 2.4 ≈ 531.5 px, and BMI 40
        // lands at the full width. A NaN value matches no branch and leaves 0; a negative BMI
        // gives a negative offset.
        float leftX = 0;
        if (bmi <= 20) {
            leftX = (fWidth1 / 20) * bmi;
        } else if (bmi > 20 && bmi <= 22.6) {
            leftX = (float) (fWidth1 + fWidth2 / (22.6 - 20) * (bmi - 20));
        } else if (bmi > 22.6 && bmi <= 30) {
            leftX = (float) (fWidth1 + fWidth2 + fWidth3 / (30 - 22.6) * (bmi - 22.6));
        } else if (bmi > 30) {
            leftX = (float) (fWidth1 + fWidth2 + fWidth3 + fWidth4 / (40 - 30) * (bmi - 30));
        }

        // The density is cut to a whole number, so 2.75 becomes 2; the 10×10 icon size and the
        // 15-unit inset both use that whole number.
        int density = (int) res.getDisplayMetrics().density;// 屏幕密度
        RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(10 * density, 10 * density);
        // With density 2 and leftX 531.5 the margin becomes 531 + 30 = 561.
        mLayoutParams.leftMargin = (int) leftX + 15 * density;
        ImageView bmi_progress_icon = new ImageView(activity);
        bmi_progress_icon.setImageBitmap(BitmapUtil.readBitMap(activity, R.mipmap.bmi_progress_icon));
        // Each call replaces the icon of the call before.
        bmi_progress_layout.removeAllViews();
        bmi_progress_layout.addView(bmi_progress_icon, mLayoutParams);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_tzqx:
                Intent intent = new Intent(activity, MenuWeightHistoryActivity.class);
                activity.startActivity(intent);
                break;
            case R.id.button_delect:
                // deleteWeight runs only when the dialog invokes its delete callback, so no
                // request is made just by opening the dialog.
                DelectDialog alertDialog = new DelectDialog(activity, new DelectDialog.OperateListener() {
                    @Override
                    public void delete() {
                        deleteWeight();
                    }
                });
                alertDialog.show();
                break;
            // All three question marks open the same explanation URL under the same title.
            case R.id.standard_weight_lab_question:
            case R.id.lower_weight_lab_question:
            case R.id.current_bmi_lab_question:
                Intent intent2 = new Intent(activity, WebViewActivity.class);
                intent2.putExtra("title", activity.getResources().getString(R.string.health_instructions));
                String url = res.getString(R.string.explain_standar_url);
                intent2.putExtra("url", url);
                activity.startActivity(intent2);
                break;
            default:
                break;
        }
    }

    /**
     * Found in initView; setCurrentBMIPoint adds the marker here, with its left margin measured
     * from this layout's left edge.
     */
    private RelativeLayout bmi_progress_layout;

    public void detailWeight(boolean fromMine) {
        // Without a session or token no request is made, and the labels keep their layout text.
        if (UserSession.getSession() == null || UserSession.getSession().getHkToken() == null) {
            return;
        }

        GetBuilder mGetBuilder = OkHttpUtils.get(Urls.address);
        Urls.setBaseParams(mGetBuilder);
        mGetBuilder.tag(this);
        mGetBuilder.addParams("method", "detailWeight");
        if (!fromMine) {
            // The id is read from the hosting activity's intent; a missing extra gives null.
            mGetBuilder.addParams("id", activity.getIntent().getStringExtra("id"));
        }
        mGetBuilder.addParams("msgToken", UserSession.getSession().getHkToken());
        mGetBuilder.build().execute(new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                HLog.e(TAG, "detailWeight/onBefore", "request=" + request.url());
            }

            @Override
            public void onError(Call call, Exception e, int id) {

                // A failed request only shows a network toast; the labels are left unchanged.
                HLog.toastShort(activity, activity.getString(R.string.network_failed));
                if (e != null) {
                    HLog.e(TAG, "detailWeight/", "onError=" + e.toString());
                }
            }

            @Override
            public void onResponse(String response, int id) {
                HLog.e(TAG, "detailWeight/onResponse", "response=" + response);
                // Only a non-null result from ApiUtil.getJSON reaches analysisData; otherwise the
                // screen stays as it was.
                JSONObject mJSONObject = ApiUtil.getJSON(activity, response);
                if (mJSONObject != null) {
                    analysisData(mJSONObject);
                }
            }
        });
    }

    private Button btn_tzqx;

    // 解析数据
    private void analysisData(JSONObject jsonObject) {
        // optString returns an empty string for a missing key, so each absent field is skipped and
        // its label keeps its earlier text.
        String healthyString = jsonObject.optString("bMIComment");
        if (!TextUtils.isEmpty(healthyString)) {
            healthy_condition.setText(healthyString);
        }

        String currentWeight = jsonObject.optString("currentWeight");
        if (!TextUtils.isEmpty(currentWeight)) {
            current_weight_lab.setText(currentWeight + res.getString(R.string.kg));
        }
        String wHR = jsonObject.optString("wHR");
        if (!TextUtils.isEmpty(wHR)) {
            whr_lab.setText(wHR);
        }
        String currentBMI = jsonObject.optString("bMI");
        if (!TextUtils.isEmpty(currentBMI)) {
            current_bmi_lab.setText(currentBMI);
            // A value that is not a number still appears in the label; the parse failure is
            // caught, and only the marker is skipped. For "24.5" the marker falls in the 22.6–30
            // segment.
            try {
                float bmi = Float.parseFloat(currentBMI);
                setCurrentBMIPoint(bmi);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String standardMaxWeight = jsonObject.optString("standardMaxWeight");
        String standardMinWeight = jsonObject.optString("standardMinWeight");
        // The range is shown only when both bounds are present; for example, 50 and 62 are joined
        // by a dash, with the kg string after each number.
        if (!TextUtils.isEmpty(standardMaxWeight) && !TextUtils.isEmpty(standardMinWeight)) {
            standard_weight_lab.setText(standardMinWeight + res.getString(R.string.kg) + "-" + standardMaxWeight + res.getString(R.string.kg));
        }

        // This label needs only the minimum, so it can be filled even when the range above was
        // not.
        if (!TextUtils.isEmpty(standardMinWeight)) {
            lower_weight_lab.setText(standardMinWeight + res.getString(R.string.kg));
        }

        // Overwritten on every parsed response, with an empty string when the key is absent.
        planId = jsonObject.optString("planId");
        planName = jsonObject.optString("planName");
    }

    private String planId, planName;

    private void deleteWeight() {
        // Like detailWeight, this requires a session with a token; the record id always comes from
        // the intent extra here.
        if (UserSession.getSession() == null || UserSession.getSession().getHkToken() == null) {
            return;
        }
        GetBuilder mGetBuilder = OkHttpUtils.get(Urls.address);
        Urls.setBaseParams(mGetBuilder);
        mGetBuilder.tag(this);
        mGetBuilder.addParams("method", "deleteWeight");
        mGetBuilder.addParams("id", activity.getIntent().getStringExtra("id"));
        mGetBuilder.addParams("msgToken", UserSession.getSession().getHkToken());
        mGetBuilder.build().execute(new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                HLog.e(TAG, "deleteWeight/onBefore", "request=" + request.url());
            }

            @Override
            public void onError(Call call, Exception e, int id) {

                HLog.toastShort(activity, activity.getString(R.string.network_failed));
                if (e != null) {
                    HLog.e(TAG, "deleteWeight/", "onError=" + e.toString());
                }
            }

            @Override
            public void onResponse(String response, int id) {
                HLog.e(TAG, "deleteWeight/onResponse", "response=" + response);
                JSONObject mJSONObject = ApiUtil.getJSON(activity, response);
                if (mJSONObject != null) {
                    // After a parsed reply the server's info text is toasted, and the user info is
                    // fetched again to refresh local storage.
                    HLog.toastShort(activity, mJSONObject.optString("info"));
                    getUserInfo();
                }
            }
        });
    }

    // 获取个人信息，更新本地存储
    private void getUserInfo() {
        // Checks only for a session, not for a token, and sets its base parameters by hand instead
        // of through Urls.setBaseParams.
        if (UserSession.getSession() == null) {
            return;
        }
        GetBuilder mGetBuilder = OkHttpUtils.get(Urls.address);
        mGetBuilder.addParams("requestId", HkApplication.getInstance().getAppId());
        mGetBuilder.addParams("deviceId", HkApplication.getMAC());
        mGetBuilder.addParams("platType", "A");
        mGetBuilder.tag(this);
        mGetBuilder.addParams("method", "listUserInfo");
        mGetBuilder.addParams("msgToken", UserSession.getSession().getHkToken());
        mGetBuilder.build().execute(new StringCallback() {

            // Failures here are silent: no toast and no log.
            @Override
            public void onError(Call call, Exception e, int id) {
            }

            @Override
            public void onResponse(String response, int id) {
                HLog.e(TAG, "getUserInfo/", "response=" + response);
                JSONObject mJSONObject = ApiUtil.getJSON(activity, response);
                if (mJSONObject != null) {
                    // The whole parsed reply is then stored in its string form under the user_info
                    // key.
                    ApiUtil.parserUserInfo(mJSONObject, null);
                    // 存储用户信息本地
                    PreferenceUtil.setString(activity, "user_info", mJSONObject.toString());
                }
            }
        });
    }

}
