/*
 * Copies a route parameter into OnlineLivePlayerActivity.token by asking each parser registered
 * with TheRouter for a String under the key token, and keeps no state between calls.
 */
package com.zenvetia.skiff.course;

import androidx.annotation.Keep;

import com.therouter.TheRouter;

import java.util.Iterator;

import com.therouter.router.AutowiredItem;
import com.therouter.router.interceptor.AutowiredParser;

@Keep
public class OnlineLivePlayerActivity__TheRouter__Autowired {
    public static final String THEROUTER_APT_VERSION = "1.1.2";
    public static final String TAG = "Created by kymjs, and APT Version is 1.1.2.";

    public OnlineLivePlayerActivity__TheRouter__Autowired() {
    }

    /**
     * Every parser is asked in list order, and a null answer leaves token unchanged. So the last
     * non-null answer wins, and an empty parser list changes nothing.
     */
    public static void autowiredInject(OnlineLivePlayerActivity activity) {
        Iterator iterator = TheRouter.getParserList().iterator();

        while (iterator.hasNext()) {
            AutowiredParser parser = (AutowiredParser) iterator.next();
            Object value = parser
                    .parse("java.lang.String", activity, new AutowiredItem("java.lang.String", "token", 0, "", "com.zenvetia.skiff.course.OnlineLivePlayerActivity", "payloadToken", false, "所需播放Token"));
            if (value != null) {
                activity.token = (String) value;
            }
        }

    }
}
