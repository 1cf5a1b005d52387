/*
 * Copies a route parameter into VideoDownloadPlayActivity.fileId by asking each parser registered
 * with TheRouter for a String under the key field.
 */
package com.zenvetia.skiff.download;

import androidx.annotation.Keep;

import com.therouter.TheRouter;

import java.util.Iterator;

import com.therouter.router.AutowiredItem;
import com.therouter.router.interceptor.AutowiredParser;

@Keep
public class VideoDownloadPlayActivity__TheRouter__Autowired {
    public static final String THEROUTER_APT_VERSION = "1.1.2";
    public static final String TAG = "Created by kymjs, and APT Version is 1.1.2.";

    public VideoDownloadPlayActivity__TheRouter__Autowired() {
    }

    public static void autowiredInject(VideoDownloadPlayActivity activity) {
        Iterator iterator = TheRouter.getParserList().iterator();

        while (iterator.hasNext()) {
            AutowiredParser parser = (AutowiredParser) iterator.next();
            Object value = parser
                    .parse("java.lang.String", activity, new AutowiredItem("java.lang.String", "field", 0, "", "com.zenvetia.skiff.download.VideoDownloadPlayActivity", "field", false, "文件ID"));
            // A null from a parser keeps fileId as it was. Because all parsers run, a later
            // non-null value overwrites an earlier one, and a non-String result makes the cast
            // throw ClassCastException.
            if (value != null) {
                activity.fileId = (String) value;
            }
        }

    }
}
