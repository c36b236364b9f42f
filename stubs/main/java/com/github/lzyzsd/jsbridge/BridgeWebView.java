/*
 * Stand-in for JsBridge's BridgeWebView (com.github.lzyzsd.jsbridge), which no registry serves:
 * written from the app's calls only. A WebView that keeps Java handlers by name. The page calls
 * one through the object "WebViewJavascriptBridgeAndroid":
 *   send(handlerName, data, callbackId)   - the handler runs on the main thread; its answer goes
 *                                           back to window.WebViewJavascriptBridge._handleResponse(callbackId, answer)
 *   response(callbackId, data)            - the page's answer to a callHandler call
 * callHandler(name, data, callback) hands the call to the page's
 * window.WebViewJavascriptBridge._handleMessageFromNative(name, data, callbackId).
 */
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class BridgeWebView extends WebView {
	private final Map<String, BridgeHandler> handlers = new HashMap<String, BridgeHandler>();
	private final Map<String, CallBackFunction> callbacks = new HashMap<String, CallBackFunction>();
	private final Handler main = new Handler(Looper.getMainLooper());
	private int nextId;

	public BridgeWebView(Context context) {
		super(context);
		init();
	}

	public BridgeWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void send(final String handlerName, final String data, final String callbackId) {
				main.post(new Runnable() {
					@Override
					public void run() {
						fromPage(handlerName, data, callbackId);
					}
				});
			}

			@JavascriptInterface
			public void response(final String callbackId, final String data) {
				main.post(new Runnable() {
					@Override
					public void run() {
						CallBackFunction callback = callbacks.remove(callbackId);
						if (callback != null) {
							callback.onCallBack(data);
						}
					}
				});
			}
		}, "WebViewJavascriptBridgeAndroid");
	}

	public void registerHandler(String handlerName, BridgeHandler handler) {
		if (handler != null) {
			handlers.put(handlerName, handler);
		}
	}

	public void callHandler(String handlerName, String data, CallBackFunction callBack) {
		String callbackId = "java_cb_" + (++nextId);
		if (callBack != null) {
			callbacks.put(callbackId, callBack);
		}
		runScript("_handleMessageFromNative", handlerName, data, callbackId);
	}

	/** A page's call: hands it to the handler of that name, and the handler's answer back to the page. */
	void fromPage(String handlerName, String data, final String callbackId) {
		BridgeHandler handler = handlers.get(handlerName);
		if (handler == null) {
			return;
		}
		handler.handler(data, new CallBackFunction() {
			@Override
			public void onCallBack(String answer) {
				if (callbackId != null) {
					runScript("_handleResponse", callbackId, answer);
				}
			}
		});
	}

	private void runScript(String function, String... args) {
		StringBuilder js = new StringBuilder("javascript:window.WebViewJavascriptBridge&&WebViewJavascriptBridge.")
				.append(function).append('(');
		for (int i = 0; i < args.length; i++) {
			js.append(i > 0 ? "," : "").append(args[i] == null ? "null" : JSONObject.quote(args[i]));
		}
		loadUrl(js.append(')').toString());
	}
}
