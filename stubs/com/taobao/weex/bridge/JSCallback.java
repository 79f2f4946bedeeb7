// Stand-in for the Weex app host, which loads this module: only the members the module calls.
package com.taobao.weex.bridge;

/** A script callback: invoke answers once, invokeAndKeepAlive may answer again. */
public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
