package app.download

import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.provider.BaseItemProvider

abstract class DownloadProviderBase :  BaseItemProvider<BaseNode>()  {
    /**
     * Returns null when the attached adapter is not a DownloadNodeAdapter.
     */
    open fun getDownloadAdapter(): DownloadNodeAdapter? {
        return getAdapter() as? DownloadNodeAdapter
    }

}
