// Stand-in for the Weex app host, which loads this module: only the members the module calls.
package com.taobao.weex;

import android.app.Application;

public class WXEnvironment {

    /** Set by the host when it starts. */
    public static Application sApplication;

    public static Application getApplication() {
        return sApplication;
    }
}
