// Stand-in for Tencent SuperPlayer's SuperPlayerGlobalConfig (com.tencent.liteav.superplayer): the
// process-wide player settings. It keeps what it is set to; the stand-in view renders nothing, so
// the settings change nothing on screen.
package com.tencent.liteav.superplayer

class SuperPlayerGlobalConfig private constructor() {
    /** 0 = fill the view, 1 = keep the video's aspect ratio. */
    @Volatile
    var renderMode: Int = 1

    /** Whether player gestures (seek, volume, brightness) are on. */
    @Volatile
    var isGesture: Boolean = true

    companion object {
        private val instance = SuperPlayerGlobalConfig()

        @JvmStatic
        fun getInstance(): SuperPlayerGlobalConfig = instance
    }
}
