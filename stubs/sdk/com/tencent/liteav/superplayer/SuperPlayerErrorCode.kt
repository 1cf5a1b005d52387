// Stand-in for the SuperPlayer error codes (com.tencent.liteav.superplayer): the codes the stand-in
// can report through OnSuperPlayerViewCallback.onError, each with its text. getDesc(code) gives the
// text of whichever constant has that code.
package com.tencent.liteav.superplayer

enum class SuperPlayerErrorCode(val code: Int, private val text: String) {
    /** The file to play does not exist. */
    PLAY_ERR_FILE_NOT_FOUND(-2303, "播放的文件不存在"),

    /** The player licence check failed: no licence is set, so playback is refused. */
    PLAY_ERR_LICENCE_CHECK_FAIL(-5, "播放器 Licence 校验失败，未设置 Licence");

    fun getDesc(code: Int): String = entries.firstOrNull { it.code == code }?.text ?: "未知错误($code)"
}
