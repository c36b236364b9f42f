/*
 * Bridges the app's own login state to the Alink login interface: every query reads either the
 * static UserSession.sessionID or the object returned by UserSession.getSession(). login and
 * refreshSession make no network call; they succeed only when the current session already holds a
 * non-empty token, session ID and nick name, and they then mark that session as logged in. init
 * sets the OpenAccount SDK environment and starts its asynchronous initialisation, reporting the
 * outcome first to the caller and then to any callback registered earlier through
 * setInitResultCallback. logout, given a callback, reports success and then sets the stored
 * session to null.
 */
package com.zalvavex.phone.run.sds;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.sdk.android.openaccount.ConfigManager;
import com.alibaba.sdk.android.openaccount.Environment;
import com.alibaba.sdk.android.openaccount.OpenAccountSDK;
import com.alibaba.sdk.android.openaccount.callback.InitResultCallback;
import com.aliyun.alink.business.login.IAlinkLoginAdaptor;
import com.aliyun.alink.business.login.IAlinkLoginCallback;
import com.zalvavex.phone.run.bean.UserSession;
import com.zalvavex.phone.run.util.HLog;

public class HkAlinkLoginAdaptor implements IAlinkLoginAdaptor {

    private final static String TAG = "HkAlinkLoginAdaptor";

    /**
     * Second listener for SDK initialisation, set through setInitResultCallback; it hears the
     * result only if it is set before the asynchronous init completes, and it is told after the
     * caller's own callback.
     */
    IAlinkLoginCallback initCallback;

    @Override
    public String getSessionID() {
        // An empty or missing session ID both come back as null, so callers only have one "absent"
        // value to test.
        String sessionID = null;
        if(!TextUtils.isEmpty(UserSession.sessionID)){
            HLog.i(TAG,"getSessionID","sessionID present");
            sessionID = UserSession.sessionID;
        }
        return sessionID;
    }

    @Override
    public String getUserID() {
        UserSession userSession = UserSession.getSession();
        return userSession!=null?userSession.getUserId():null;
    }

    @Override
    public String getNickName() {
        String nickName=null;
        UserSession userSession = UserSession.getSession();
        // With no session, or a session without a nick name, the result is null.
        if(userSession!=null && userSession.getNickName() != null){
            HLog.i(TAG,"getSessionID","getNickName()="+userSession.getNickName());
            nickName = userSession.getNickName();
        }
        return nickName;
    }

    @Override
    public String getAvatarUrl() {
        UserSession userSession = UserSession.getSession();
        return userSession!=null && userSession.getUserImg()!=null?
                userSession.getUserImg():null;
    }

    @Override
    public boolean isLogin() {
        UserSession userSession = UserSession.getSession();
        // Having no session at all counts as not logged in.
        return userSession!=null ?
                userSession.isLogin():false;
    }

    @Override
    public void refreshSession(Context context, int refreshSessionType, IAlinkLoginCallback callback) {
        UserSession userSession = UserSession.getSession();
        // All three values must be non-empty; for example, a session with a token and a nick name
        // but an empty static sessionID goes to the failure branch.
        if((userSession!=null && !TextUtils.isEmpty(userSession.getHkToken())
                && !TextUtils.isEmpty(UserSession.sessionID)
                && !TextUtils.isEmpty(userSession.getNickName()))){
            HLog.i(TAG,"refreshSession","已经重连了");
            // Setting the flag here is what later makes isLogin return true for this session.
            userSession.setLogin(true);
            if(callback!=null){
                callback.onSuccess();
            }
        }else{
            if(context!=null){
                if(callback!=null){
                   // Reports a fixed error code together with a fixed message.
                   callback.onFailure(24500,"重连失败");
                }
            }
        }
    }

    @Override
    public String getAccountType() {
        // Fixed account type string reported to the Alink side, independent of the session.
        return "dingkang";
    }

    public void init(Context context, Environment env, final IAlinkLoginCallback callback) {
        ConfigManager.getInstance().setEnvironment(env);
        // Debug output of the SDK is switched on for every environment other than ONLINE.
        if (env != Environment.ONLINE) {
            OpenAccountSDK.turnOnDebug();
        }
        // init returns at once; the result arrives later in exactly one of the two methods below.
        OpenAccountSDK.asyncInit(context, new InitResultCallback() {

            @Override
            public void onSuccess() {
                callback.onSuccess();
                if (initCallback != null) {
                    initCallback.onSuccess();
                }
            }

            @Override
            public void onFailure(int code, String message) {
                callback.onFailure(code, message);
                if (initCallback != null) {
                    initCallback.onFailure(code, message);
                }
            }

        });
    }

    @Override
    public void setInitResultCallback(IAlinkLoginCallback callback) {
        initCallback = callback;
    }

    /**
     * 登录接口
     */
    @Override
    public void login(Context context, IAlinkLoginCallback callback) {
        UserSession userSession = UserSession.getSession();
        // Same test as in refreshSession, so any session that passes a refresh would also pass
        // login.
        if((userSession!=null && !TextUtils.isEmpty(userSession.getHkToken())
                && !TextUtils.isEmpty(UserSession.sessionID)
                && !TextUtils.isEmpty(userSession.getNickName()))){
            userSession.setLogin(true);
            if(callback!=null){
                callback.onSuccess();
            }
        } else{
            if(context!=null){
                if(callback!=null){
                    callback.onFailure(24500,"登录失败");
                }
            }
        }
    }

    @Override
    public void logout(Context context, IAlinkLoginCallback callback) {
        if(callback!=null){
            callback.onSuccess();
            // The session is cleared after the callback has been told of success.
            UserSession.setSession(null);
        }
    }

}
