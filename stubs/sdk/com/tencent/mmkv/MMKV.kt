// Stand-in for Tencent MMKV (com.tencent.mmkv), whose served build is native code that cannot load on
// the JVM. It hands every read and write to Android SharedPreferences (file "mmkv.default" of the
// context given to initialize), so what one screen stores the next reads back, and it survives a
// restart of the app. It does not memory-map files, encrypt, or keep more than the default instance.
// Like the real one, defaultMMKV() fails until initialize(Context) has run.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val mmapId: String) {

    // Looked up on each use, so the one instance KvStorage keeps follows the context last given to
    // initialize.
    private fun prefs(): SharedPreferences = requireContext().getSharedPreferences(mmapId, Context.MODE_PRIVATE)

    /** A null value removes the key, as the real one does. */
    fun encode(key: String, value: String?): Boolean = prefs().edit().putString(key, value).commit()

    fun encode(key: String, value: Long): Boolean = prefs().edit().putLong(key, value).commit()

    fun encode(key: String, value: Boolean): Boolean = prefs().edit().putBoolean(key, value).commit()

    /** With a non-null default the answer is never null (stored value, or the default). */
    fun decodeString(key: String, defaultValue: String): String = prefs().getString(key, defaultValue) ?: defaultValue

    /** Null when the key is absent. */
    fun decodeString(key: String): String? = prefs().getString(key, null)

    /** 0 when the key is absent. */
    fun decodeLong(key: String): Long = prefs().getLong(key, 0L)

    fun decodeBool(key: String, defaultValue: Boolean): Boolean = prefs().getBoolean(key, defaultValue)

    /** Removes at once (SharedPreferences.Editor style: returns this). */
    fun remove(key: String): MMKV {
        prefs().edit().remove(key).commit()
        return this
    }

    companion object {
        private const val DEFAULT_MMAP_ID = "mmkv.default"

        @Volatile
        private var appContext: Context? = null

        private val defaultInstance = MMKV(DEFAULT_MMAP_ID)

        private fun requireContext(): Context =
            appContext ?: throw IllegalStateException("You should Call MMKV.initialize() first.")

        /** Returns the root directory the real library would use (files/mmkv); nothing is created there. */
        @JvmStatic
        fun initialize(context: Context): String {
            val app = context.applicationContext ?: context
            appContext = app
            return app.filesDir.absolutePath + "/mmkv"
        }

        @JvmStatic
        fun defaultMMKV(): MMKV {
            requireContext()
            return defaultInstance
        }
    }
}
