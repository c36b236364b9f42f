/*
 * Holds the server addresses and adds the device and locale parameters to each request passed to
 * setBaseParams.
 */
package com.zalvavex.phone.run.net;

import com.zalvavex.phone.run.HkApplication;
import com.zalvavex.phone.run.util.HLog;
import com.zalvavex.phone.run.util.PhoneInfo;
import com.okhttp.builder.GetBuilder;
import com.okhttp.builder.PostBuilder;

public class Urls {

    /**
     * The host can be overridden with the run.host system property. It is read once at class load,
     * and the three addresses below are built from it then, so assigning host later does not
     * update them.
     */
    public static String host = System.getProperty("run.host", "http://www.treadmill-app.example/");
    public static String address = host + "client/treadmillpublic/app.do?";
    public static String upload = host + "client/app/o_upload_image.do";
    public static String check_device = host + "/client/treadmillpublic/app.do?";

    /**
     * Adds the app ID, the device ID and a brand-plus-model description to a GET request. The
     * language parameter is sent only for English and is omitted otherwise.
     */
    public static void setBaseParams(GetBuilder builder) {
        builder.addParams("requestId", HkApplication.getInstance().getAppId());
        builder.addParams("deviceId", HkApplication.getIMEI(HkApplication.application));
        builder.addParams("platType", "Android");
        builder.addParams("platDesc", PhoneInfo.getBrand() + " " + PhoneInfo.getModel());
        boolean isEn = HkApplication.isEn();
        HLog.e("Urls", "setBaseParams", "isEn=" + isEn);
        if (isEn) {
            builder.addParams("language", "en");
        }
    }

    /**
     * Adds the same parameters as the GET overload, for POST requests; a change to one should be
     * made to both.
     */
    public static void setBaseParams(PostBuilder builder) {
        builder.addParams("requestId", HkApplication.getInstance().getAppId());
        builder.addParams("deviceId", HkApplication.getIMEI(HkApplication.application));
        builder.addParams("platType", "Android");
        builder.addParams("platDesc", PhoneInfo.getBrand() + " " + PhoneInfo.getModel());
        boolean isEn = HkApplication.isEn();
        HLog.e("Urls", "setBaseParams", "isEn=" + isEn);
        if (isEn) {
            builder.addParams("language", "en");
        }
    }
}
