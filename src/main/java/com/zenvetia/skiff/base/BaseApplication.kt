package com.zenvetia.skiff.base

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import cn.jiguang.verifysdk.api.JVerificationInterface
import com.tencent.mmkv.MMKV
import com.tencent.rtmp.downloader.ITXVodDownloadListener
import com.tencent.rtmp.downloader.TXVodDownloadManager
import com.tencent.rtmp.downloader.TXVodDownloadMediaInfo
import com.therouter.TheRouter
import com.therouter.setContext
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Starts the SDKs that need no user consent (Bugly and MobSDK wait for it in LaunchActivity),
 * keeps the list of live activities and hands download events to the registered listeners.
 */
class BaseApplication : Application() {

    /**
     * Activities between onCreate and onDestroy, oldest first.
     */
    val activities: MutableList<Activity?> = ArrayList()

    var downloadManager: TXVodDownloadManager? = null
        private set

    private val downloadListeners = CopyOnWriteArrayList<OnVideoDownloadListener>()
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate()
        instance = this
        // KvStorage reads MMKV.defaultMMKV() on first use, so this must come first.
        MMKV.initialize(this)
        // TheRouter reads its route table through the context that its start-up provider hands it; hand
        // it here as well, so routes resolve where that provider is not started (as under Robolectric).
        setContext(this)
        TheRouter.init(this)
        JVerificationInterface.init(this)
        registerActivityLifecycleCallbacks(ActivityTracker())
        downloadManager = TXVodDownloadManager.getInstance()
        downloadManager?.setListener(DownloadEvents())
    }

    /**
     * Finishes every tracked activity; they leave the list as they are destroyed.
     */
    fun finishAllActivities() {
        activities.toList().forEach { it?.finish() }
    }

    /**
     * Listeners are called on the main thread, in the order they were added.
     */
    fun addDownloadListener(l: OnVideoDownloadListener) {
        downloadListeners.add(l)
    }

    interface OnVideoDownloadListener {
        fun onDownloadStart(mediaInfo: TXVodDownloadMediaInfo)
        fun onDownloadProgress(mediaInfo: TXVodDownloadMediaInfo)
        fun onDownloadStop(mediaInfo: TXVodDownloadMediaInfo)
        fun onDownloadFinish(mediaInfo: TXVodDownloadMediaInfo)
        fun onDownloadError(mediaInfo: TXVodDownloadMediaInfo, code: Int, reason: String)
    }

    private inner class ActivityTracker : ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            activities.add(activity)
        }

        override fun onActivityDestroyed(activity: Activity) {
            activities.remove(activity)
        }

        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }

    /**
     * The downloader may call back on its own thread; each event is moved to the main thread.
     * Events without media info carry nothing to show and are dropped.
     */
    private inner class DownloadEvents : ITXVodDownloadListener {
        override fun onDownloadStart(mediaInfo: TXVodDownloadMediaInfo?) {
            dispatch(mediaInfo) { l, info -> l.onDownloadStart(info) }
        }

        override fun onDownloadProgress(mediaInfo: TXVodDownloadMediaInfo?) {
            dispatch(mediaInfo) { l, info -> l.onDownloadProgress(info) }
        }

        override fun onDownloadStop(mediaInfo: TXVodDownloadMediaInfo?) {
            dispatch(mediaInfo) { l, info -> l.onDownloadStop(info) }
        }

        override fun onDownloadFinish(mediaInfo: TXVodDownloadMediaInfo?) {
            dispatch(mediaInfo) { l, info -> l.onDownloadFinish(info) }
        }

        override fun onDownloadError(mediaInfo: TXVodDownloadMediaInfo?, error: Int, reason: String?) {
            dispatch(mediaInfo) { l, info -> l.onDownloadError(info, error, reason ?: "") }
        }

        private fun dispatch(
            mediaInfo: TXVodDownloadMediaInfo?,
            event: (OnVideoDownloadListener, TXVodDownloadMediaInfo) -> Unit
        ) {
            mediaInfo ?: return
            mainHandler.post { downloadListeners.forEach { event(it, mediaInfo) } }
        }
    }

    companion object {
        @JvmField
        var instance: BaseApplication? = null

        @JvmStatic
        fun getInstance(): BaseApplication? = instance
    }
}
