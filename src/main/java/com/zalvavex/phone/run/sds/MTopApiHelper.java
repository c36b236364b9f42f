/*
 * Wraps single cloud calls of the Alink business SDK as static methods. Each method builds a fresh
 * TransitoryRequest, sets an API method name and its string parameters, and sends it through a new
 * ALinkBusinessEx instance, with the result arriving later on a listener. Methods that take a
 * listener hand the response or error to the caller, while bindDevice, unBindDevice, quickPlay and
 * getChannelList use their own listener that only logs success or failure, so their callers
 * receive nothing back. Calls share no state beyond the log tag.
 */
package com.zalvavex.phone.run.sds;

import android.content.Context;

import com.aliyun.alink.business.alink.ALinkBusinessEx;
import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryResponse;
import com.zalvavex.phone.run.util.HLog;

/**
 * MTop api helper
 */
public class MTopApiHelper {

    /**
     * Log tag used by every method in this class.
     */
    public static String TAG = "MTopApiHelper";

    /**
     * API:绑定设备
     */
    public static void bindDevice(String devUUID){
        HLog.i(TAG, "bindDevice","uuid="+devUUID);
        TransitoryRequest request = new TransitoryRequest();
        request.setMethod("mtop.openalink.app.core.user.binddevice");
        // The device is named only by its UUID; no other parameter is added to this request.
        request.putParam("uuid", devUUID);
        ALinkBusinessEx business = new ALinkBusinessEx();
        // This listener only logs; the response body and the error details are dropped, so the
        // caller of bindDevice cannot tell whether the binding succeeded.
        ALinkBusinessEx.IListener callback = new ALinkBusinessEx.IListener() {
            @Override
            public void onSuccess(TransitoryRequest request, TransitoryResponse response) {
                HLog.i(TAG, "bindDevice","onSuccess");
            }

            @Override
            public void onFailed(TransitoryRequest request, AError errorInfo) {
                HLog.e(TAG, "bindDevice","onFailed");
            }
        };
        business.request(request, callback);
    }

    /**
     * API:解除绑定设备
     */
    public static void unBindDevice(Context context, String devUUID){
        HLog.i(TAG, "unBindDevice","uuid="+devUUID);
        TransitoryRequest request = new TransitoryRequest();
        // Mirrors bindDevice: same single uuid parameter, different method name.
        request.setMethod("mtop.openalink.app.core.user.unbinddevice");
        request.putParam("uuid", devUUID);
        ALinkBusinessEx business = new ALinkBusinessEx();
        // As in bindDevice, the outcome is only logged and not passed back to the caller.
        ALinkBusinessEx.IListener callback = new ALinkBusinessEx.IListener() {
            @Override
            public void onSuccess(TransitoryRequest request, TransitoryResponse response) {
                HLog.i(TAG, "unBindDevice","onSuccess");
            }

            @Override
            public void onFailed(TransitoryRequest request, AError errorInfo) {
                HLog.e(TAG, "unBindDevice","onFailed");
            }
        };
        business.request(request, callback);
    }
    /**
     * API:注册设备
     * @param listener
     */
    public static void registerDevice(String cid, ALinkBusinessEx.IListener listener){
        // The cid argument is sent and logged as the mac parameter.
        HLog.i(TAG, "registerDevice","mac="+cid);
        TransitoryRequest request = new TransitoryRequest();
        request.setMethod("mtop.openalink.app.core.device.register.byuser");
        // The model is a fixed string, so every device registered through this method is
        // registered under that one model.
        request.putParam("model", "DINGKANG_HEALTH_RUNNINGMACHINE_MAGIC_01");
        request.putParam("mac", cid);
        ALinkBusinessEx business = new ALinkBusinessEx();
        // The caller's listener receives the raw response or error unchanged.
        business.request(request, listener);
    }

    /*
    * 获取设备列表
    * */
    public static void getDeviceByUser(ALinkBusinessEx.IListener listener){
        HLog.i(TAG, "getDeviceByUser","getDeviceByUser");
        TransitoryRequest request = new TransitoryRequest();
        // No parameters are added, so the request carries only the method name.
        request.setMethod("mtop.openalink.app.core.devices.getbyuser");
        ALinkBusinessEx business = new ALinkBusinessEx();
        business.request(request, listener);
    }
    /**
     * API:获取用户设备的状态信息
     * @param uuid
     *   设备uuid
     * @param listener
     */
    public static void getDeviceStatus(String uuid, ALinkBusinessEx.IListener listener){
        HLog.i(TAG, "getDeviceStatus","uuid="+uuid);
        TransitoryRequest request = new TransitoryRequest();
        // The caller's listener receives the status response, and parsing it is left to that
        // listener.
        request.setMethod("mtop.openalink.app.core.device.get.status");
        request.putParam("uuid", uuid);
        ALinkBusinessEx business = new ALinkBusinessEx();
        business.request(request, listener);
    }
    /**
     * API:设置设备的状态属性
     * @param params
     *   设置属性的列表
     * @param listener
     */
    public static void setDeviceStatus(String uuid,String params, ALinkBusinessEx.IListener listener){
        HLog.i(TAG, "setDeviceStatus","uuid="+uuid);
        TransitoryRequest request = new TransitoryRequest();
        request.setMethod("mtop.openalink.app.core.device.set.status");
        request.putParam("uuid", uuid);
        // params is passed through as one string, so the caller must build the whole property list
        // in the form the service expects.
        request.putParam("setParams", params);
        ALinkBusinessEx business = new ALinkBusinessEx();
        business.request(request, listener);
    }

    /**
     * API:快速试听
     * @param uuid UUID
     * @param itemID 试听对象ID
     * @param collectionID 试听的专辑Id
     */
    public static void quickPlay(String uuid, String itemID, String collectionID){

        // auditionType is always sent as the string "4", so callers cannot choose another type
        // here.
        TransitoryRequest request = new TransitoryRequest();
        request.setMethod("mtop.openalink.pal.quick.play");
        request.putParam("uuid", uuid);
        //试听对象类型
        request.putParam("auditionType", "4");
        //专辑ItemID
        request.putParam("itemId", itemID);
        //专辑collectionID
        request.putParam("collectionId", collectionID);
        ALinkBusinessEx business = new ALinkBusinessEx();
        // The listener logs the outcome only; the response is not passed on.
        business.request(request, new ALinkBusinessEx.IListener() {
                    @Override
                    public void onSuccess(TransitoryRequest request, TransitoryResponse response) {
                        HLog.i(TAG, "quickPlay","onSuccess");
                    }

                    @Override
                    public void onFailed(TransitoryRequest request, AError errorInfo) {
                        HLog.e(TAG, "quickPlay","onFailed");
                    }
                });
    }

    /***
     * 获取播放列表
     * @param uuid  设备uuid
     * @param from   从哪一条开始获取
     * @param size  每次获取的数量
     * @param direct    获取的方向
     * @param channelID    电台ID
     * @param channelType   频道类型
     * @param collectionID  专辑id
     */
    public static void getChannelList(String uuid,String from,String size,String direct,String channelID,String channelType,String collectionID){
            // from, size and direct go to the service as strings, unchanged and unchecked, so an
            // empty or non-numeric value reaches the server as is.
            TransitoryRequest request = new TransitoryRequest();
            request.setMethod("mtop.openalink.pal.channeldetaillist.get");
            request.putParam("uuid", uuid);
            request.putParam("from", from);
            request.putParam("size", size);
            request.putParam("direct", direct);
            //电台ID
            request.putParam("channelId", channelID);
            //频道类型
            request.putParam("channelType", channelType);
            //专辑ID
            request.putParam("collectionId", collectionID);
           ALinkBusinessEx business = new ALinkBusinessEx();
            // As in quickPlay, the listener only logs, and the fetched list is neither returned
            // nor stored.
            business.request(request, new ALinkBusinessEx.IListener() {
                @Override
                public void onSuccess(TransitoryRequest request, TransitoryResponse response) {
                    HLog.i(TAG, "getChannelList","onSuccess");
                }

                @Override
                public void onFailed(TransitoryRequest request, AError errorInfo) {
                    HLog.e(TAG, "getChannelList","onFailed");
                }
            });
    }

}
