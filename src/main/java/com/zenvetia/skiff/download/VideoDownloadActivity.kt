/*
 * Lists the current account's downloaded courses as sections with their lessons. onCreate reads
 * the Tencent VOD download records from the application's download manager. It keeps only the
 * records whose data source userName equals the stored user id. Each cached lesson is then matched
 * to a record by comparing the lesson's coverUrl with the record's fileId. Matched lessons receive
 * the record and unfinished ones are restarted, then the built sections go to
 * VideoDownloadAdapter, which updates them from download callbacks.
 */
package com.zenvetia.skiff.download

import android.graphics.Point
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.download.CourseSectionNode
import app.screen.KvStorage
import app.screen.Logger
import com.zenvetia.skiff.R
import com.zenvetia.skiff.base.BaseApplication
import com.zenvetia.skiff.base.BaseTitleActivity
import com.tencent.rtmp.downloader.TXVodDownloadMediaInfo
import com.chad.library.adapter.base.entity.node.BaseNode

class VideoDownloadActivity : BaseTitleActivity(){

    lateinit var videoDownloadAdapter: VideoDownloadAdapter;

    /**
     * Raw screen coordinates of the latest ACTION_DOWN, stored before normal dispatch so they are
     * already set when child views handle that touch.
     */
    val touchPoint: Point = Point()

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            touchPoint.x = ev.rawX.toInt()
            touchPoint.y = ev.rawY.toInt()
        }
        return super.dispatchTouchEvent(ev)
    }


    override fun getTitleText(): String {
        return "我的下载"
    }

    override fun getContentLayoutId(): Int {
        return R.layout.activity_download
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        videoDownloadAdapter = VideoDownloadAdapter(this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = videoDownloadAdapter

        val instance = BaseApplication.getInstance()
        val manager = instance?.downloadManager
        val nowUserId:String = KvStorage.kv.decodeString("user_melsanor_userid", "")//保存userId只为区分已下载数据是否为当前账号所有


        //这里获取到的是下载过的源文件信息
        val list = manager?.getDownloadMediaInfoList();

        val listLocalDownload:MutableList<TXVodDownloadMediaInfo> = ArrayList()

        list?.forEach{
            //这里只显示当前账号的下载课程
            if (nowUserId == it.dataSource.userName) {
                listLocalDownload.add(it)
            }
        }

        val tvTest = findViewById<TextView>(R.id.tv_test)
        // Deletes each current-account record from the list fetched at creation; this handler does
        // not rebuild the adapter's sections.
        tvTest.setOnClickListener{
            list?.forEach{
                if (nowUserId == it.dataSource.userName) {
                    manager?.deleteDownloadMediaInfo(it)
                }
            }
        }

        // 获取已经下载的数据
        val entryList = KvStorage.loadDownloadCacheEntries()
        val itemList = arrayListOf<BaseNode>()


        val emptyView = View.inflate(this,R.layout.item_study_course_list_empty,null)
        val tvEmptyTitle = emptyView.findViewById<TextView>(R.id.tv_empty_title)
        tvEmptyTitle.setText("暂无下载课程")

        videoDownloadAdapter.setEmptyView(emptyView)
        // The empty view shows when no section is added, as when every cached entry has an empty
        // list.
        videoDownloadAdapter.isUseEmpty = true

        // 设置适配器的数据
        entryList.forEach{
            if (it.value.size > 0) {
                // The section title comes from the first lesson, so a null title there throws.
                val item = CourseSectionNode(it.value[0].title!!, ArrayList<BaseNode>(it.value))

                it.value.forEach{
                    Logger.logDebug("VideoDownload","腾讯本地视频集合:" + listLocalDownload.size)
                    for(i in 0 until listLocalDownload.size) {
                        // Only the first record whose fileId equals the lesson's coverUrl is
                        // attached; the break ends the scan.
                        if (it.coverUrl == listLocalDownload[i].dataSource.fileId) {
                            it.mediaInfo = listLocalDownload[i]
                            // 状态为0或1的下载任务重新开始下载
                            if (listLocalDownload[i].downloadState == TXVodDownloadMediaInfo.STATE_INIT || listLocalDownload[i].downloadState == TXVodDownloadMediaInfo.STATE_START) {
                                manager?.startDownload(listLocalDownload[i].dataSource)
                            }
                            break
                        }

                    }
                }

                itemList.add(item)
            }
        }

        videoDownloadAdapter.setNewInstance(itemList)


    }

}
