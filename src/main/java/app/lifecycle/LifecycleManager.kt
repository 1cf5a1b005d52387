package app.lifecycle

import android.content.Context
import java.lang.ref.WeakReference

/**
 * Keeps the registered contexts, weakly so that it holds no activity alive.
 */
class LifecycleManager private constructor() {
    private val contexts = ArrayList<WeakReference<Context>>()

    companion object {
        private val instance = LifecycleManager()

        @JvmStatic
        fun getInstance(): LifecycleManager {
            return instance
        }
    }

    @Synchronized
    fun register(context: Context?) {
        if (context != null) contexts.add(WeakReference(context))
    }

    /**
     * Also drops entries whose context is gone.
     */
    @Synchronized
    fun unregister(context: Context?) {
        contexts.removeAll { it.get() == null || it.get() === context }
    }
}
