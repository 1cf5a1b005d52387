/*
 * Receives the non-empty danmu batches that DanmuChannel parses from danmu replies.
 */
package app.listener

import com.melsanor.live.entity.DanmuItemEntity

interface DanmuListener {
    fun onDanmus(danmus: List<DanmuItemEntity>?)
}
