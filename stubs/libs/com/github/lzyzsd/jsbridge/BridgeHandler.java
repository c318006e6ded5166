// Stand-in for the JsBridge library's handler interface: the library is not served here.
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {

    void handler(String data, CallBackFunction function);
}
