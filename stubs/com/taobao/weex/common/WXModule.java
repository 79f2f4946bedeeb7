// Stand-in for the Weex app host, which loads this module: only the members the module calls.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

/** Base of a module; the host sets its instance and forwards the page's events. */
public abstract class WXModule {

    public WXSDKInstance mWXSDKInstance;

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityDestroy() {
    }
}
