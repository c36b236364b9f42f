/*
 * Stand-in for JsBridge (com.github.lzyzsd.jsbridge), which no registry serves; see BridgeWebView.
 */
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {
	void onCallBack(String data);
}
