package app.util

import com.google.gson.Gson

object JsonUtils {
    private val gson = Gson()

    /**
     * A null or empty json gives null.
     */
    @JvmStatic
    fun <T> fromJson(json: String?, cls: Class<T>): T {
        return gson.fromJson(json, cls)
    }

    @JvmStatic
    fun toJson(obj: Any?): String {
        return gson.toJson(obj)
    }
}
