/*
 * Fills lesson, courseStatus and title on StudyCourseStatusActivity from route parameters by
 * asking each parser registered with TheRouter for a TodayLesson, an Integer and a String. The
 * three lookups are independent, so any subset of the fields may end up set.
 */
package com.zenvetia.skiff.study;

import androidx.annotation.Keep;

import com.zenvetia.skiff.study.response.TodayLesson;
import com.therouter.TheRouter;

import java.util.Iterator;

import com.therouter.router.AutowiredItem;
import com.therouter.router.interceptor.AutowiredParser;

@Keep
public class StudyCourseStatusActivity__TheRouter__Autowired {
    public static final String THEROUTER_APT_VERSION = "1.1.2";
    public static final String TAG = "Created by kymjs, and APT Version is 1.1.2.";

    public StudyCourseStatusActivity__TheRouter__Autowired() {
    }

    public static void autowiredInject(StudyCourseStatusActivity activity) {
        Iterator iterator = TheRouter.getParserList().iterator();

        while (iterator.hasNext()) {
            AutowiredParser parser = (AutowiredParser) iterator.next();
            // The lesson is looked up under the key anyObject. The type name passed matches the
            // cast below, so a parser returning any other type makes the cast throw.
            Object value = parser.parse("com.zenvetia.skiff.study.response.TodayLesson", activity, new AutowiredItem("com.zenvetia.skiff.study.response.TodayLesson", "anyObject", 0, "", "com.zenvetia.skiff.study.StudyCourseStatusActivity", "anyObject", false, "传实体"));
            if (value != null) {
                activity.lesson = (TodayLesson) value;
            }

            value = parser.parse("java.lang.Integer", activity, new AutowiredItem("java.lang.Integer", "courseStatus", 0, "", "com.zenvetia.skiff.study.StudyCourseStatusActivity", "courseStatus", false, "状态码"));
            // A null result keeps the previous courseStatus, so if no parser supplies one the
            // field keeps its prior value.
            if (value != null) {
                activity.courseStatus = (Integer) value;
            }

            value = parser.parse("java.lang.String", activity, new AutowiredItem("java.lang.String", "title", 0, "", "com.zenvetia.skiff.study.StudyCourseStatusActivity", "title", false, "状态标题"));
            if (value != null) {
                activity.title = (String) value;
            }
        }

    }
}
