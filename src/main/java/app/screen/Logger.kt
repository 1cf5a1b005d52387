/*
 * Writes tagged messages to Android logcat at info, debug or error level. A call is dropped when
 * its tag or message is null or empty, or when the private enabled flag is false.
 */
package app.screen

object Logger {
    private var enabled = true

    fun logInfo(tag: String?, msg: String?) {
        if (!android.text.TextUtils.isEmpty(msg)) {
            if (!android.text.TextUtils.isEmpty(tag)) {
                if (enabled) {
                    // TextUtils.isEmpty treats null as empty, so msg is already known to be
                    // non-null when the !! runs.
                    android.util.Log.i(tag, msg!!);
                }
            }
        }
    }

    fun logDebug(tag: String?, msg: String) {
        if (!android.text.TextUtils.isEmpty(msg)) {
            if (!android.text.TextUtils.isEmpty(tag)) {
                if (enabled) {
                    var str: String = msg;
                    // long messages are logged in chunks of 3072 characters
                    if (msg.length > 3072) {
                        while (str.length > 3072) {
                            val chunk: String = str.substring(0, 3072);
                            str = str.substring(3072);
                            android.util.Log.d(tag, chunk);
                        }
                    }
                    // Prints whatever is left after the loop, at most 3072 characters, so a
                    // 7000-character message goes out as 3072, 3072 and 856.
                    android.util.Log.d(tag, str);
                }
            }
        }
    }

    fun logError(tag: String?, msg: String?) {
        if (!android.text.TextUtils.isEmpty(msg)) {
            if (!android.text.TextUtils.isEmpty(tag)) {
                if (enabled) {
                    android.util.Log.e(tag, msg!!);
                }
            }
        }
    }

}
