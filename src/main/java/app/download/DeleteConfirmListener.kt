/*
 * Carries out a confirmed delete of one download row. It drops the row from the node adapter, has
 * the application's download manager delete the media when the row has a play path, then saves the
 * download cache again without the matching entry. onCancel only closes the dialog and the popup.
 */
package app.download

import android.text.TextUtils
import app.screen.KvStorage
import app.screen.dialog.ConfirmDialog
import app.ui.popup.ActionPopup
import com.chad.library.adapter.base.entity.node.BaseNode
import com.zenvetia.skiff.base.BaseApplication

class DeleteConfirmListener(private val popup: ActionPopup,
    private val data: BaseNode, private val provider: DownloadChildProvider, private val dialog: ConfirmDialog) : ConfirmDialog.ConfirmListener {


    override fun onConfirm() {
        popup.dismiss()
        // 先删除adapter中的数据，然后再删除本地缓存中对应的数据

        // 当前要删除的item
        val item = data as DownloadingItem
        // DownloadChildProvider bound the row non-recyclable; paired here, or the removed row stays on screen
        item.holder?.setIsRecyclable(true)
        // Taken before any removal, so the index still points at the row's root node for the steps
        // below.
        val parentIndex = provider.getDownloadAdapter()!!.findParentNode(data)

        // 判断adapter里边是否只有单个数据
        if (provider.getDownloadAdapter()?.data?.size == 1){
                provider.getDownloadAdapter()?.removeAt(0)
        }else{
            // 删除item对应的子项视频
            provider.getDownloadAdapter()?.nodeRemoveData(
                provider.getDownloadAdapter()!!.data[parentIndex],data)

            // list 里边没有子项了 "当前根节点" 也要删除
            if (provider.getDownloadAdapter()!!.data[parentIndex].childNode
                    .isNullOrEmpty()) {
                provider.getDownloadAdapter()?.removeAt(parentIndex)
            }
        }

        if (!TextUtils.isEmpty(item.mediaInfo?.playPath)){
            BaseApplication.instance?.downloadManager?.deleteDownloadMediaInfo(item.mediaInfo)
        }

        // 同步删除本地
        val cache = KvStorage.loadDownloadCache()
        val cacheLocal = mutableMapOf<String, MutableList<DownloadItem>>()
        cache.forEach {
            val newList = it.value.toMutableList()
            for ( cachedItem in newList){
                if (cachedItem.url !=null && cachedItem.url == item.url && cachedItem.coverUrl
                    ?.contains(item.coverUrl.orEmpty()) == true){
                    newList.remove(cachedItem)
                    // Stops after the first match, so at most one entry per key is removed;
                    // continuing the loop after remove would throw
                    // ConcurrentModificationException.
                    break
                }
            }

            // Every key is written back, changed or not, so the saved map keeps all groups, even
            // ones left with an empty list.
            cacheLocal[it.key] = newList
        }

        KvStorage.saveDownloadCache(cacheLocal)
    }

    override fun onCancel() {
        dialog.dismiss()
        popup.dismiss()
    }
}
