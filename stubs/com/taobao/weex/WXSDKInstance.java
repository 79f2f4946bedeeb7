// Stand-in for the Weex app host, which loads this module: only the members the module calls.
package com.taobao.weex;

import android.content.Context;

/** The page instance a module belongs to; its context is the page's Activity. */
public class WXSDKInstance {

    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
