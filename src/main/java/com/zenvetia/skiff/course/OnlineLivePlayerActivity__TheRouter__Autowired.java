package com.zenvetia.skiff.course;

import androidx.annotation.Keep;

import com.therouter.TheRouter;

import java.util.Iterator;

import f.i.n.d_2;
import f.i.n.k.a_2;

@Keep
public class OnlineLivePlayerActivity__TheRouter__Autowired {
    public static final String THEROUTER_APT_VERSION = "1.1.2";
    public static final String TAG = "Created by kymjs, and APT Version is 1.1.2.";

    public OnlineLivePlayerActivity__TheRouter__Autowired() {
    }

    /**
     * Every element is asked in turn and none ends the loop early, so the last non-null result
     * wins; if all return null, token keeps its prior value.
     */
    public static void autowiredInject(OnlineLivePlayerActivity activity) {
        Iterator iterator = TheRouter.e().iterator();

        while (iterator.hasNext()) {
            a_2 parser = (a_2) iterator.next();
            Object value = parser
                    .a("java.lang.String", activity, new d_2("java.lang.String", "token", 0, "", "com.zenvetia.skiff.course.OnlineLivePlayerActivity", "payloadToken", false, "所需播放Token"));
            if (value != null) {
                // A result that is not a String throws ClassCastException here.
                activity.token = (String) value;
            }
        }

    }
}
