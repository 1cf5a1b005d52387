// Stand-in for Tencent SuperPlayer's SuperPlayerDef (com.tencent.liteav.superplayer): its constants.
// Only the play modes the app and the stand-in view use.
package com.tencent.liteav.superplayer

object SuperPlayerDef {
    enum class PlayerMode {
        WINDOW,
        FULLSCREEN,
        FLOAT,
    }
}
