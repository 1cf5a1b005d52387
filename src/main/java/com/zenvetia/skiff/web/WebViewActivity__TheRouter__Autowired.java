/*
 * Fills the title and url fields of WebViewActivity from route parameters by asking each parser
 * registered with TheRouter for Strings under the keys loadTitle and loadUrl.
 */
package com.zenvetia.skiff.web;

import androidx.annotation.Keep;

import com.therouter.TheRouter;

import java.util.Iterator;

import com.therouter.router.AutowiredItem;
import com.therouter.router.interceptor.AutowiredParser;

@Keep
public class WebViewActivity__TheRouter__Autowired {
    public static final String THEROUTER_APT_VERSION = "1.1.2";
    public static final String TAG = "Created by kymjs, and APT Version is 1.1.2.";

    public WebViewActivity__TheRouter__Autowired() {
    }

    public static void autowiredInject(WebViewActivity activity) {
        Iterator iterator = TheRouter.getParserList().iterator();

        while (iterator.hasNext()) {
            AutowiredParser parser = (AutowiredParser) iterator.next();
            // Both keys are looked up for every parser, and a null leaves that field unchanged. So
            // title can be set while url keeps its prior value, and a later parser's non-null
            // value overrides an earlier one.
            Object value = parser.parse("java.lang.String", activity, new AutowiredItem("java.lang.String", "loadTitle", 0, "", "com.zenvetia.skiff.web.WebViewActivity", "loadTitle", false, "加载标题"));
            if (value != null) {
                activity.title = (String) value;
            }

            value = parser.parse("java.lang.String", activity, new AutowiredItem("java.lang.String", "loadUrl", 0, "", "com.zenvetia.skiff.web.WebViewActivity", "loadUrl", false, "加载地址"));
            if (value != null) {
                activity.url = (String) value;
            }
        }

    }
}
