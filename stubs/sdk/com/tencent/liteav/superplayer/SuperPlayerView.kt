// Stand-in for Tencent SuperPlayer's SuperPlayerView (com.tencent.liteav.superplayer), the video
// player view, which is not served here. It is a plain FrameLayout (inflatable from XML) that decodes
// and renders no video. It keeps what it is told (title, model, play mode, hidden-button flags, play
// type), shows the title when it is kept visible, and owns the full-screen chat RecyclerView (shown
// only in FULLSCREEN mode).
// Like the real one it keeps a licence check in force: the project sets no player licence and this
// stand-in has no way to set one, so playWithModelNeedLicence plays nothing and reports
// SuperPlayerErrorCode.PLAY_ERR_LICENCE_CHECK_FAIL through OnSuperPlayerViewCallback.onError, later
// on the main thread (dropped if the player is stopped or reset before then).
package com.tencent.liteav.superplayer

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class SuperPlayerView : FrameLayout {

    interface OnSuperPlayerViewCallback {
        fun onStartFullScreenPlay()
        fun onStopFullScreenPlay()
        fun onClickFloatCloseBtn()
        fun onClickSmallReturnBtn()
        fun onStartFloatWindowPlay()
        fun onPlaying()
        fun onPlayEnd()
        fun onError(code: Int)
        fun onPlayProgress(current: Long, duration: Long)
        fun onSeek(position: Int)
        fun onShowCacheListClick()
        fun onSendClick(text: String?)
        fun onDanmuToggle(isOpen: Boolean)
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private val titleView = TextView(context)
    private val fullScreenChatView = RecyclerView(context)
    private var callback: OnSuperPlayerViewCallback? = null

    // Bumped by stopPlay/resetPlayer and each new play, so a pending licence report of an older
    // play is dropped.
    private var playGeneration = 0

    var title: String? = null
        private set
    var model: SuperPlayerModel? = null
        private set
    var playMode: SuperPlayerDef.PlayerMode = SuperPlayerDef.PlayerMode.WINDOW
        private set
    var isTitleKeptVisible = false
        private set
    var bottomProgressbarHidden = false
        private set
    var danmuButtonHidden = false
        private set
    var screenSnapshotHidden = false
        private set
    var fullMoreHidden = false
        private set
    /** The flag given to setPlayType (the real SDK: true = live, false = VOD/local). */
    var playType = true
        private set
    var isPaused = false
        private set

    init {
        setBackgroundColor(Color.BLACK)
        titleView.setTextColor(Color.WHITE)
        titleView.visibility = View.GONE
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))
        fullScreenChatView.visibility = View.GONE
        addView(fullScreenChatView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setPlayerViewCallback(callback: OnSuperPlayerViewCallback?) {
        this.callback = callback
    }

    fun updateTitle(title: String?) {
        this.title = title
        titleView.text = title
    }

    fun keepTitleVisible() {
        isTitleKeptVisible = true
        titleView.visibility = View.VISIBLE
    }

    fun endTitleVisible() {
        isTitleKeptVisible = false
        titleView.visibility = View.GONE
    }

    fun getFullScreenChatRecyclerView(): RecyclerView = fullScreenChatView

    fun hideBottomProgressbar(hide: Boolean) {
        bottomProgressbarHidden = hide
    }

    fun hideDanmuButton(hide: Boolean) {
        danmuButtonHidden = hide
    }

    fun hideScreenSnapshot(hide: Boolean) {
        screenSnapshotHidden = hide
    }

    fun hideFullMore(hide: Boolean) {
        fullMoreHidden = hide
    }

    fun setPlayType(type: Boolean) {
        playType = type
    }

    /** Puts the controls back as they start: the title is no longer kept visible. */
    fun revertUI() {
        endTitleVisible()
    }

    fun playWithModelNeedLicence(model: SuperPlayerModel) {
        this.model = model
        if (model.title != null) updateTitle(model.title)
        isPaused = false
        val generation = ++playGeneration
        Handler(Looper.getMainLooper()).post {
            if (generation == playGeneration) {
                callback?.onError(SuperPlayerErrorCode.PLAY_ERR_LICENCE_CHECK_FAIL.code)
            }
        }
    }

    fun onPause() {
        isPaused = true
    }

    fun onResume() {
        isPaused = false
    }

    fun stopPlay() {
        playGeneration++
    }

    fun resetPlayer() {
        playGeneration++
        model = null
        isPaused = false
    }

    /**
     * FULLSCREEN shows the full-screen chat list and calls onStartFullScreenPlay; leaving FULLSCREEN
     * hides it and calls onStopFullScreenPlay; FLOAT calls onStartFloatWindowPlay. Switching to the
     * present mode does nothing.
     */
    fun switchPlayMode(mode: SuperPlayerDef.PlayerMode) {
        if (mode == playMode) return
        val old = playMode
        playMode = mode
        fullScreenChatView.visibility = if (mode == SuperPlayerDef.PlayerMode.FULLSCREEN) View.VISIBLE else View.GONE
        if (old == SuperPlayerDef.PlayerMode.FULLSCREEN) callback?.onStopFullScreenPlay()
        when (mode) {
            SuperPlayerDef.PlayerMode.FULLSCREEN -> callback?.onStartFullScreenPlay()
            SuperPlayerDef.PlayerMode.FLOAT -> callback?.onStartFloatWindowPlay()
            SuperPlayerDef.PlayerMode.WINDOW -> {}
        }
    }
}
