// Stand-in for the JsBridge library's callback interface: the library is not served here.
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {

    void onCallBack(String data);
}
