/*
 * Hosts the home study screen: a course list with a header for the current course, a subscription
 * header, an optional today's-lessons header and a load-more footer. On creation it links the push
 * registration id to the stored user id. Building the view requests the user's courses, whose
 * first success picks a course and loads its today's lessons and its paged lessons. Swapping
 * courses reloads the course list and reopens the course dialog, whose dismissal reloads both
 * lists for the new pick. Lesson taps fetch a play token and open the player, and download taps
 * fetch a download config and record the download in a persisted map that later pages read to mark
 * rows as downloaded.
 */
package com.zenvetia.skiff.study

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mob.pushsdk.MobPush
import com.zenvetia.skiff.R
import com.zenvetia.skiff.base.BaseApplication
import com.zenvetia.skiff.base.BaseListResponse
import com.zenvetia.skiff.base.BaseResponse
import com.zenvetia.skiff.user.body.RidBody
import com.zenvetia.skiff.study.body.AllCourseBody
import com.zenvetia.skiff.study.body.CourseDetailBody
import com.zenvetia.skiff.study.body.PlayTokenBody
import com.zenvetia.skiff.study.body.SubscribeCourseBody
import com.zenvetia.skiff.study.response.AllCourseResponse
import com.zenvetia.skiff.study.response.CourseDetailResponse
import com.zenvetia.skiff.study.response.PlayTokenResponse
import com.zenvetia.skiff.study.response.SubscribeCourseStatResponse
import com.zenvetia.skiff.study.response.TodayLesson
import com.zenvetia.skiff.study.response.UserCourseResponse
import com.tencent.rtmp.downloader.TXVodDownloadDataSource
import com.therouter.TheRouter
import app.download.DownloadItem
import app.network.RetrofitClient
import app.push.PushHelper
import app.study.course.list.AllCourseAdapter
import app.study.course.list.CourseListDialog
import app.study.course.api.CourseApi
import app.study.course.api.VideoDownloadApi
import app.user.api.UserApi
import app.screen.AppInfo
import app.screen.KvStorage
import app.screen.Logger
import app.screen.dialog.LoadingDialog
import app.permission.notify.NotificationPermission
import core.common.module.util.notification.NotificationSettingsOpener
import app.ui.toast.JoinDownloadToast
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.listener.OnItemClickListener
import common.ui.toast.ToastUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 首页学习模块
 */
class MainStudyFragment : Fragment(), View.OnClickListener {
    /**
     * Shown while a play-token or download-config request is pending; requestPlayToken and the
     * download click both return early while it is showing, so duplicate taps send no second
     * request. It is null when the fragment had no context in onCreate, which disables both the
     * guard and the spinner.
     */
    var loadingDialog: LoadingDialog? = null
        private set
    val studyRepository = RetrofitClient.create(CourseApi::class.java)
    private val pushRepository = RetrofitClient.create(UserApi::class.java)
    /**
     * Separate client for the download-config call, made with its own base host and a timeout of
     * 30; it is only used from the coroutine in the download click.
     */
    val videoDownloadApi = RetrofitClient.createService(
        VideoDownloadApi::class.java, "https://xlive.example", 30, false, false
    )
    lateinit var mCourseListAdapter: AllCourseAdapter
    lateinit var mIncludeError: View
    lateinit var mCourseTitleViewGroup: View
    lateinit var tv_course_class_title: TextView
    lateinit var iv_swap: ImageView
    lateinit var tv_swap: TextView
    lateinit var mSubscribeViewGroup: View
    /**
     * Key of the current course in the download cache, made by joining the course id and tenant id
     * as text, for example id "12" and tenant 3 give "123". It is set on every successful
     * course-list load and on every dialog pick, and is read when a download is recorded.
     */
    lateinit var course_class_id: String
    lateinit var ll_subscribe: LinearLayout
    lateinit var mTodayCourseViewGroup: View
    private var todayCourseAdapter: StudyTodayCourseAdapter? = null
    lateinit var rv_today_course: RecyclerView

    /**
     * Latest non-empty course list from the server, handed to the dialog before it is shown on a
     * swap.
     */
    private var userCourses: MutableList<UserCourseResponse>? = null
    private var courseDialog: CourseListDialog? = null

    /**
     * Kept by loadCourseList so only one course-list request is pending at a time.
     */
    private var isLoading = false
    /**
     * Course whose lessons are on screen. loadAllCourses drops any page whose course id or tenant
     * id differs from this, and the dialog dismissal compares its courseUniqueId so picking the
     * same course again does not reload.
     */
    var selectedCourse: UserCourseResponse? = null

    /**
     * Next lesson page to request; each accepted page answer sets it to that page plus one, so
     * after page 1 it is 2, whether or not the answer succeeded.
     */
    var page = 1
        private set
    /**
     * Download cache keyed by course_class_id, each value a list of recorded downloads. It is
     * reloaded from storage on every accepted non-empty page, and the download click appends to it
     * and saves it; it stays null until the first such page arrives.
     */
    private var courseDownloadMap: LinkedHashMap<String, List<DownloadItem>>? = null
    lateinit var view_load_more_root: View
    lateinit var load_more_loading_view: FrameLayout
    lateinit var load_more_load_end_view: FrameLayout
    lateinit var load_more_load_fail_view: FrameLayout

    companion object {
        /**
         * Creates the fragment with an empty arguments bundle.
         */
        fun newInstance(): MainStudyFragment {
            return MainStudyFragment().apply { arguments = Bundle() }
        }
    }

    /**
     * Once the push token is delivered, binds it with the app name, the version name and the
     * stored user id, restarts push if it reports being stopped, and starts notification
     * monitoring. An empty stored user id is still sent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        context?.apply {
            val appName = getString(R.string.app_name)
            // The version name is sent in the channel slot of the body.
            val channelId = AppInfo.getVersionName(this)
            val userId = KvStorage.kv.decodeString("user_melsanor_userid", "").toString()
            val ridBody = RidBody(appName, channelId, userId)
            // 获取 registrationID
            val pushHelper = PushHelper(this)
            pushHelper.requestToken { regId ->
                Logger.logDebug("StudyLog", "ridBody.regId: $regId")
                ridBody.regId = regId
                pushRepository.bindRid(ridBody).observe(viewLifecycleOwner) { baseResponse ->
                    if (baseResponse.isSuccess()) {
                        Logger.logDebug("MobPush", "绑定成功")
                    }
                }
                MobPush.isPushStopped { result ->
                    Logger.logInfo("StudyLog", "mob isPushStopped:$result")
                    if (result) {
                        MobPush.restartPush()
                    }
                }
                MobPush.startNotificationMonitor()
            }
        }
        // Built here, before any view exists, so the request guards can use it from the first tap.
        loadingDialog = context?.let { LoadingDialog(it) }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Builds the list and its detached header and footer views, starts the course-list,
        // subscription-state requests and wires every click and scroll handler; the answers update
        // these views through observers tied to the view lifecycle.
        val fragmentView = inflater.inflate(R.layout.fragment_main_study, container, false)
        val courseListRecycleView = fragmentView.findViewById<RecyclerView>(R.id.recyclerView)

        mCourseListAdapter = AllCourseAdapter()

        mIncludeError = fragmentView.findViewById<View>(R.id.include_error)
        // Retry passes true so a successful retry runs the same first-time setup as the initial
        // load.
        mIncludeError.findViewById<TextView>(R.id.tv_retry).setOnClickListener {
            loadCourseList(true)
        }
        // 课程标题头布局
        mCourseTitleViewGroup = View.inflate(context, R.layout.item_study_course_class_titile, null)
        tv_course_class_title = mCourseTitleViewGroup.findViewById<TextView>(R.id.tv_course_class_title)
        iv_swap = mCourseTitleViewGroup.findViewById<ImageView>(R.id.iv_swap) // 切换课程图标
        tv_swap = mCourseTitleViewGroup.findViewById<TextView>(R.id.tv_swap) // 切换课程文字
        iv_swap.setOnClickListener(this)
        tv_swap.setOnClickListener(this)
        // 课程选择弹框
        courseDialog = context?.let { CourseListDialog(it) }
        // 订阅布局
        mSubscribeViewGroup = View.inflate(context, R.layout.item_study_course_class_subscribe, null)
        // Stays hidden until the first successful course-list load shows it.
        ll_subscribe = mSubscribeViewGroup.findViewById<LinearLayout>(R.id.ll_subscribe)
        // 今日课程布局
        mTodayCourseViewGroup = View.inflate(context, R.layout.item_study_today_course_list, null)
        rv_today_course = mTodayCourseViewGroup.findViewById<RecyclerView>(R.id.rv_today_course)
        // 加载更多布局
        view_load_more_root = View.inflate(context, R.layout.view_load_more_root, null)
        load_more_loading_view = view_load_more_root.findViewById<FrameLayout>(R.id.load_more_loading_view)
        load_more_load_end_view = view_load_more_root.findViewById<FrameLayout>(R.id.load_more_load_end_view)
        load_more_load_fail_view = view_load_more_root.findViewById<FrameLayout>(R.id.load_more_load_fail_view)
        // 请求用户课程列表
        loadCourseList(true)
        // 订阅状态
        val subscribeState = mSubscribeViewGroup.findViewById<TextView>(R.id.tv_subscribe_state)
        // Sends a subscribe request; on success restyles the button as subscribed and, if
        // notifications are disabled for the app, sends the user to the notification settings
        // page.
        subscribeState.setOnClickListener {
            studyRepository.operateSubscribe(SubscribeCourseBody(1))
                .observe(viewLifecycleOwner) { baseResponse: BaseResponse<Unit> ->
                    if (baseResponse.isSuccess()) {
                        ToastUtil.showToast("订阅成功")
                        subscribeState.setBackgroundResource(R.drawable.study_item_my_course_class_unsubscribe_bg)
                        subscribeState.setTextColor(Color.parseColor("#CCCCCC"))
                        subscribeState.text = "已订阅"
                        // requireContext would throw once the fragment is detached, so the
                        // permission check only runs while a context is present.
                        if (context != null) {
                            val notificationPermission = NotificationPermission()
                            if (!notificationPermission.isNotificationEnabled(requireContext())) {
                                ToastUtil.showToast("通知栏权限未开启,即将跳转至权限开关页")
                                NotificationSettingsOpener().open(requireContext())
                            }
                        }
                    }
                }
        }
        // Sets the button from the server state: 0 shows the orange subscribe prompt, any other
        // value shows the grey subscribed style and disables clicks. A failed or empty answer
        // leaves the layout's default look.
        studyRepository.getSubscribeState()
            .observe(viewLifecycleOwner) { baseResponse: BaseResponse<SubscribeCourseStatResponse?> ->
                val stat = baseResponse.data
                if (baseResponse.isSuccess() && stat != null) {
                    // 未订阅：0
                    if (stat.subscribeState == 0) {
                        subscribeState.setBackgroundResource(R.drawable.study_item_my_course_class_subscribe_bg)
                        subscribeState.setTextColor(Color.parseColor("#FFFF8711"))
                        subscribeState.text = "立即订阅"
                    } else {
                        subscribeState.setBackgroundResource(R.drawable.study_item_my_course_class_unsubscribe_bg)
                        subscribeState.setTextColor(Color.parseColor("#CCCCCC"))
                        subscribeState.text = "已订阅"
                        subscribeState.isClickable = false
                    }
                }
            }
        // 初始化学习列表
        courseListRecycleView.layoutManager = LinearLayoutManager(context)
        courseListRecycleView.adapter = mCourseListAdapter
        // 注册头布局
        mCourseListAdapter.addHeaderView(mCourseTitleViewGroup)
        mCourseListAdapter.addHeaderView(mSubscribeViewGroup)
        // 注册条目点击事件监听
        mCourseListAdapter.setOnItemClickListener(object : OnItemClickListener {
            // Status 1 does nothing, status 4 opens the video-generation page, and every other
            // status requests a play token and opens the player.
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                val allCourseResponse = adapter.getItem(position) as AllCourseResponse
                if (allCourseResponse.roomStatus == 1) { // 未开课
                    return
                } else if (allCourseResponse.roomStatus == 4) {
                    TheRouter.build("http://zenvetia.com/studyVideoGeneration").navigation(this@MainStudyFragment)
                    return
                }
                requestPlayToken(
                    allCourseResponse.id.toString(),
                    allCourseResponse.liveId,
                    allCourseResponse.tenantId
                )
            }
        })

        // 注册条目的子控件点击监听事件
        val userId = KvStorage.kv.decodeString("user_melsanor_userid", "")
        mCourseListAdapter.setOnItemChildClickListener(object : OnItemChildClickListener {

            override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                when (view.id) {
                    // A row already marked downloaded only gets a hint toast. Otherwise a play
                    // token is fetched, its payload is used to request the download config, and
                    // only a config with code 1 and data starts the download, records it and marks
                    // the row.
                    R.id.ll_download -> {
                        val allCourseResponse = adapter.data[position] as AllCourseResponse
                        if (allCourseResponse.downloadDone) {
                            ToastUtil.showToast("在“我的-我的下载”页面中查看已下载的视频")
                        } else {
                            // Shares the dialog guard with requestPlayToken, so a download and a
                            // play request never run at the same time.
                            if (loadingDialog?.isShowing == true) {
                                return
                            }
                            loadingDialog?.show()
                            studyRepository.getLoginToken(
                                PlayTokenBody(
                                    allCourseResponse.id.toString(),
                                    allCourseResponse.liveId,
                                    allCourseResponse.tenantId
                                )
                            ).observe(viewLifecycleOwner) { baseResponse: BaseResponse<PlayTokenResponse> ->
                                // On success the dialog stays up, still the guard, until the
                                // download config below is answered.
                                if (baseResponse.isSuccess()) {
                                    // 开启协程，获取腾讯云视频数据
                                    GlobalScope.launch(Dispatchers.Main) {
                                        // Any exception from the config call, from a non-numeric
                                        // appId in toInt or from the non-null assertion on the
                                        // token data lands in the catch, which reports it and
                                        // closes the dialog.
                                        try {
                                            val downloadResponse =
                                                videoDownloadApi.getDownloadConfig(baseResponse.data!!.payload)
                                            if (downloadResponse.code == 1) {
                                                if (downloadResponse.data != null) {
                                                    Logger.logDebug("StudyLog", "获取视频信息成功")
                                                    val data = downloadResponse.data
                                                    // The stored user id captured when the view was
                                                    // built is the last argument.
                                                    val downloadSource = TXVodDownloadDataSource(
                                                        data.appId.toInt(),
                                                        data.fileId,
                                                        0,
                                                        data.psign,
                                                        userId
                                                    )
                                                    BaseApplication.getInstance()
                                                        ?.downloadManager
                                                        ?.startDownload(downloadSource)
                                                    // 下载信息本地序列化，key: 课程专辑 id , value: 下载对象实体
                                                    val local = DownloadItem()
                                                    local.filePath = allCourseResponse.lessonName
                                                    local.taskId = allCourseResponse.id
                                                    local.title =
                                                        tv_course_class_title.text.toString()
                                                    local.url = course_class_id
                                                    local.coverUrl = data.fileId
                                                    // If no page has loaded the cache yet, the download
                                                    // still starts and the row is still marked, but
                                                    // nothing is persisted, so the mark is lost on the
                                                    // next page load.
                                                    val cacheMap = courseDownloadMap
                                                    if (null != cacheMap) {
                                                        // Copies the existing list for this course, or
                                                        // starts an empty one, appends the new item, puts it
                                                        // back and saves the whole map.
                                                        val oldData =
                                                            cacheMap[course_class_id]?.toMutableList()
                                                                ?: mutableListOf()
                                                        oldData.add(local)
                                                        cacheMap[course_class_id] = oldData
                                                        KvStorage.saveDownloadCache(cacheMap)
                                                    }
                                                    // 更新下载状态条目
                                                    allCourseResponse.downloadDone = true
                                                    // view is the tapped download control, so these
                                                    // lookups find its own text and icon children.
                                                    view.findViewById<TextView>(R.id.tv_download).apply {
                                                        text = "已下载"
                                                        setTextColor(
                                                            Color.parseColor("#5F78FC")
                                                        )
                                                    }
                                                    view.findViewById<ImageView>(R.id.iv_download)
                                                        .apply {
                                                            setBackgroundResource(R.mipmap.study_item_course_list_downloaded)
                                                        }
                                                    ToastUtil.showToast(
                                                        "Toast Bug:自定义布局后应该不需要传入text值", JoinDownloadToast())
                                                } else {
                                                    ToastUtil.showToast("视频下载初始化失败,请查看网络")
                                                }
                                            } else {
                                                ToastUtil.showToast(downloadResponse.msg)
                                            }
                                            // Reached for both code-1 and non-1 answers, so the
                                            // dialog closes whichever toast was shown.
                                            loadingDialog?.dismiss()
                                            Logger.logError(
                                                "StudyLog",
                                                "baseResponse: $downloadResponse"
                                            )
                                        } catch (e: Exception) {
                                            Logger.logError("StudyLog", "getVideoDownloadConfig: $e")
                                            ToastUtil.showToast("视频下载初始化失败,异常错误:$e")
                                            loadingDialog?.dismiss()
                                        }
                                    }
                                } else {
                                    // A failed token answer closes the dialog at once; nothing
                                    // else is shown.
                                    loadingDialog?.dismiss()
                                }
                            }
                        }
                    }
                    else -> {}
                }
            }
        })
        // 返回头部
        val topView = fragmentView.findViewById<LinearLayout>(R.id.ll_back_to_top)
        // Smooth-scrolls to adapter position 0, the first header.
        topView.setOnClickListener { _: View? -> courseListRecycleView.smoothScrollToPosition(0) }
        courseListRecycleView.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            // Runs only when the scroll state changes, not on every scrolled pixel. Positions
            // count header views, so first visible position 3 means three adapter rows, headers
            // included, are above the viewport; the button is shown then if lessons are loaded and
            // hidden below that.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
                val first = layoutManager!!.findFirstVisibleItemPosition()
                if (first >= 3) {
                    // 大于两项显示回到顶部按钮
                    if (mCourseListAdapter.data.size > 0) {
                        topView.visibility = View.VISIBLE
                    }
                } else {
                    if (topView.visibility == View.VISIBLE) {
                        topView.visibility = View.GONE
                    }
                }
            }
        })
        return fragmentView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A pending course list answer goes with this view's observer, so the view made next may
        // load the list again.
        isLoading = false
    }

    /**
     * On a success with courses, the pick is the course flagged in the dialog's list if any, else
     * the first one; the matching entries in the new list are flagged, and the title and course
     * key are set. An initial load then shows the subscription header, adds the footer and loads
     * today's lessons and page 1; a swap load hands the list to the dialog and shows it. An empty
     * list clears the rows and shows the empty view; a failure shows the error layout only on the
     * initial load.
     */
    private fun loadCourseList(isInit: Boolean) {
        // While a course-list request is pending, extra swap taps or retries are ignored. The flag
        // is cleared when the response arrives, or when the view goes before it.
        if (isLoading) return
        isLoading = true
        studyRepository.getCourseList()
            .observe(viewLifecycleOwner) { baseResponse: BaseResponse<MutableList<UserCourseResponse>?> ->
                isLoading = false
                if (baseResponse.isSuccess()) {
                    if (mIncludeError.visibility == View.VISIBLE) {
                        mIncludeError.visibility = View.GONE
                    }
                    val courses = baseResponse.data
                    if (null != courses && courses.isNotEmpty()) {
                        userCourses = courses
                        // 往标题头布局中填充数据
                        val dialogCourses = courseDialog?.getCourses()
                        // If several dialog entries are flagged, the last one wins.
                        var selected = courses[0]
                        if (null != dialogCourses) {
                            for (info in dialogCourses) {
                                if (info.isSelected) {
                                    selected = info
                                }
                            }
                        }
                        userCourses?.let {
                            for (info in it) {
                                // The pick may be an object from the dialog's earlier list, so the
                                // new list is flagged by courseUniqueId rather than by identity.
                                if (info.courseUniqueId == selected.courseUniqueId) {
                                    info.isSelected = true
                                }
                            }
                        }
                        selected.let {
                            tv_course_class_title.text = it.name
                            course_class_id = "${it.id}${it.tenantId}"
                        }
                        iv_swap.visibility = View.VISIBLE
                        tv_swap.visibility = View.VISIBLE
                        // 监听课程选择弹框关闭,切换数据
                        courseDialog?.setOnDismissListener { _: DialogInterface? ->
                            val selectedIndex = courseDialog?.selectedIndex
                            if (null != selectedIndex) {
                                val currentSelected = courses[selectedIndex]
                                currentSelected.isSelected = true
                                tv_course_class_title.text = currentSelected.name
                                course_class_id = "${currentSelected.id}${currentSelected.tenantId}"
                                // 刷新列表(避免重复刷新)
                                if (!selectedCourse?.courseUniqueId.equals(currentSelected.courseUniqueId)) {
                                    clearCourseList()
                                    view_load_more_root.visibility = View.GONE
                                    // isInit is passed through from the enclosing load, so after a
                                    // swap the today adapter and its click handler are reused
                                    // rather than rebuilt.
                                    setupTodayCourses(
                                        currentSelected.id, currentSelected.tenantId,
                                        currentSelected.courseType, isInit
                                    )
                                    loadAllCourses(
                                        currentSelected.id, currentSelected.tenantId,
                                        currentSelected.courseType, 1
                                    )
                                    // Set after the page request is sent; this is safe because
                                    // loadAllCourses compares against selectedCourse only when the
                                    // answer arrives, by which time it already holds this course.
                                    selectedCourse = currentSelected
                                }
                            }
                        }
                        if (!isInit) {
                            // 设置最新的选中项
                            userCourses?.let { courseDialog?.setCourses(it) }
                            courseDialog?.show()
                        }
                        // 请求课程详情 (请求成功的情况下，布局加载出来)
                        if (isInit) {
                            ll_subscribe.visibility = View.VISIBLE
                            selectedCourse = selected
                            // Added only on the initial load, so the footer is not added again on
                            // later loads.
                            mCourseListAdapter.addFooterView(view_load_more_root)
                            setupTodayCourses(
                                selected.id, selected.tenantId, selected.courseType, isInit
                            )
                            loadAllCourses(
                                selected.id, selected.tenantId, selected.courseType, 1
                            )
                        }
                    } else {
                        // 当前用户没有课程，显示空布局
                        clearCourseList()
                        // Keeps the title and subscription headers visible alongside the empty
                        // view.
                        mCourseListAdapter.headerWithEmptyEnable = true
                        mCourseListAdapter.setEmptyView(
                            View.inflate(context, R.layout.item_study_course_list_empty, null)
                        )
                    }
                } else {
                    // 显示 加载失败的提示
                    if (isInit) {
                        // A failed swap load shows nothing, leaving the current course on screen.
                        mIncludeError.visibility = View.VISIBLE
                    }
                }
            }
    }

    /**
     * 清空课程列表所有条目
     */
    private fun clearCourseList() {
        // Clears only the lesson rows and the today header; the title and subscription headers and
        // the footer stay attached.
        mCourseListAdapter.data.clear()
        mCourseListAdapter.notifyDataSetChanged()
        mCourseListAdapter.removeHeaderView(mTodayCourseViewGroup)
    }

    /**
     * 请求课程详情
     *
     * @param selectedCourseId       课程 id
     * @param selectedCourseTenantId 课程 租户 id
     * @param selectedCourseType     课程类型
     * @param isInit                 是否初次加载
     */
    private fun setupTodayCourses(
        selectedCourseId: String, selectedCourseTenantId: Long,
        selectedCourseType: String, isInit: Boolean
    ) {
        // 设置适配器
        if (isInit) {
            // The first-time setup builds the today adapter once, scoped to the view lifecycle,
            // with nested scrolling off so the inner list does not scroll apart from the outer
            // list whose header it sits in.
            rv_today_course.layoutManager = LinearLayoutManager(context)
            todayCourseAdapter = StudyTodayCourseAdapter(viewLifecycleOwner.lifecycleScope)
            rv_today_course.adapter = todayCourseAdapter
            rv_today_course.isNestedScrollingEnabled = false
            // 注册条目监听事件
            todayCourseAdapter?.setOnItemClickListener(object : OnItemClickListener {
                override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                    // Status 1 opens the not-started status page with the lesson, status 4 opens
                    // the video-generation page, and any other status requests a play token.
                    val todayLesson = adapter.getItem(position) as TodayLesson
                    when (todayLesson.roomStatus) {
                        1 -> { // 未开始
                            TheRouter
                                .build("http://zenvetia.com/studyCourseStatus")
                                .withString("title", "课程未开始")
                                .withString("courseStatus", "1")
                                .withObject("anyObject", todayLesson)
                                .navigation(this@MainStudyFragment)
                            return
                        }
                        4 -> {
                            TheRouter.build("http://zenvetia.com/studyVideoGeneration").navigation(this@MainStudyFragment)
                            return
                        }
                        else -> {}
                    }
                    requestPlayToken(
                        todayLesson.id.toString(),
                        todayLesson.liveId,
                        todayLesson.tenantId
                    )
                }
            })
        }
        // The id and course type must be numeric strings; toLong or toInt throws on anything else
        // before the request is sent.
        studyRepository.getCourseDetail(
            CourseDetailBody(selectedCourseTenantId, selectedCourseId.toLong(), selectedCourseType.toInt())
        ).observe(viewLifecycleOwner) { baseResponse: BaseResponse<CourseDetailResponse> ->
            if (baseResponse.isSuccess()) {
                val detail = baseResponse.data
                // A null detail or an empty lesson list returns without adding the header, so a
                // course with no lessons today shows no today section.
                if (detail?.todayLessonList.isNullOrEmpty()) {
                    return@observe
                } else {
                    mCourseListAdapter.addHeaderView(mTodayCourseViewGroup)
                    val todayLessonList: MutableList<TodayLesson> =
                        detail!!.todayLessonList!!.toMutableList()
                    // 轮询赋值
                    for (item in todayLessonList) {
                        if (item.roomStatus == 1) {
                            item.serverTime = baseResponse.serverTime
                            if (baseResponse.serverTime > item.startTimeValue) {
                                item.roomStatus = 2
                            }
                        }
                    }
                    todayCourseAdapter?.setNewInstance(todayLessonList)
                }
            }
        }
    }

    /**
     * 全部课程分页数据
     *
     * @param courseId     课程 id
     * @param tenantId     用户租户id
     * @param courseType   课程类型
     * @param page         页码
     */
    private fun loadAllCourses(courseId: String, tenantId: Long, courseType: String, page: Int) {
        // On success with lessons, checks whether more pages remain and, if so, requests the next
        // one at once, so all pages are fetched in a chain rather than on scrolling. A null list,
        // an empty list or a null data block ends handling; null data and a failed answer show the
        // fail footer.
        val isFirstPage = page == 1
        studyRepository.getAllLessons(AllCourseBody(courseId, courseType, tenantId, page))
            .observe(viewLifecycleOwner) { baseResponse: BaseResponse<BaseListResponse<AllCourseResponse>?> ->
                // A page of a course the user has since switched away from is dropped, so it
                // neither joins the new course's list nor pages it on.
                if (selectedCourse?.id != courseId || selectedCourse?.tenantId != tenantId) return@observe
                // Set before the success check, so a failed page still moves the next request past
                // it.
                this.page = page + 1
                if (baseResponse.isSuccess()) {
                    val data = baseResponse.data
                    if (data != null) {
                        val allCourseList = data.list?.toMutableList()
                        if (allCourseList.isNullOrEmpty()) return@observe

                        val totalCount = data.total
                        val pageNum = data.pageNum
                        val pageSize = data.pageSize
                        // Worked chain: page size 20 and total 45 give 20 < 45 on page 1 and 40 <
                        // 45 on page 2, so both request another page; page 3 gives 60 ≥ 45 and
                        // shows the end footer.
                        if (pageNum * pageSize < totalCount) {
                            showLoadingState()
                            // Requested before this page is added, yet the next page's answer
                            // comes through its own observer later, so rows still land in page
                            // order.
                            loadNextPage()
                        } else {
                            showLoadEndState()
                        }
                        if (isFirstPage) {
                            // A lesson is marked downloaded when any cached item, under any course
                            // key, has a taskId equal to its id.
                            courseDownloadMap = KvStorage.loadDownloadCache()
                            for ((index, value) in allCourseList.withIndex()) {
                                // Numbering starts at 1 on the first page, so index 0 becomes
                                // lesson 1.
                                value.courseSequence = "第${(1 + index)}节"
                                // 查询本地缓存状态, 将下载完成条目状态标记上
                                val cacheMap: LinkedHashMap<String, List<DownloadItem>>? =
                                    courseDownloadMap
                                if (null != cacheMap) {
                                    for (entrySet in cacheMap.entries) {
                                        val downloadItems = entrySet.value
                                        for (downloadItem in downloadItems) {
                                            val taskId = downloadItem.taskId
                                            if (taskId != null && taskId == value.id) {
                                                value.downloadDone = true
                                            }
                                        }
                                    }
                                }
                                if (value.roomStatus == 1) {
                                    if (baseResponse.serverTime > value.startTimeValue) {
                                        value.roomStatus = 2
                                    }
                                }
                            }
                            // Replaces all lesson rows, so anything left from an earlier course is
                            // dropped.
                            mCourseListAdapter.setNewInstance(allCourseList)
                        } else {
                            courseDownloadMap = KvStorage.loadDownloadCache()
                            val itemCount = mCourseListAdapter.data.size
                            for ((index, value) in allCourseList.withIndex()) {
                                // Numbering continues from the rows already loaded, not counting
                                // headers: with 20 rows, index 0 of this page becomes lesson 21.
                                value.courseSequence = "第${(index + itemCount + 1)}节"
                                // 查询本地缓存状态, 将下载完成条目状态标记上
                                val cacheMap: LinkedHashMap<String, List<DownloadItem>>? =
                                    courseDownloadMap
                                if (null != cacheMap) {
                                    for (entrySet in cacheMap.entries) {
                                        val downloadItems = entrySet.value
                                        for (downloadItem in downloadItems) {
                                            val taskId = downloadItem.taskId
                                            if (taskId != null && taskId == value.id) {
                                                value.downloadDone = true
                                            }
                                        }
                                    }
                                }
                                // Same promotion as the first page: a not-started lesson whose
                                // start is already past the server time is shown as status 2.
                                if (value.roomStatus == 1
                                    && baseResponse.serverTime > value.startTimeValue
                                ) {
                                    value.roomStatus = 2
                                }
                            }
                            // Appends after the rows already loaded.
                            mCourseListAdapter.addData(allCourseList)
                        }
                    } else {
                        showLoadFailState()
                    }
                } else {
                    showLoadFailState()
                }
            }
    }

    /**
     * Requests the stored next page for whichever course is selected now; with no selection it
     * does nothing.
     */
    private fun loadNextPage() {
        Logger.logDebug("StudyLog", "加载更多数据")
        // 加载更多数据
        selectedCourse?.let {
            loadAllCourses(
                it.id,
                it.tenantId,
                it.courseType,
                page
            )
        }
    }

    /**
     * The footer holds three states; each of these helpers shows the footer and leaves exactly one
     * state visible.
     */
    private fun showLoadEndState() {
        if (view_load_more_root.visibility != View.VISIBLE) {
            view_load_more_root.visibility = View.VISIBLE
        }
        load_more_loading_view.visibility = View.GONE
        load_more_load_end_view.visibility = View.VISIBLE
        load_more_load_fail_view.visibility = View.GONE
    }

    private fun showLoadFailState() {
        if (view_load_more_root.visibility != View.VISIBLE) {
            view_load_more_root.visibility = View.VISIBLE
        }
        load_more_loading_view.visibility = View.GONE
        load_more_load_end_view.visibility = View.GONE
        load_more_load_fail_view.visibility = View.VISIBLE
    }

    private fun showLoadingState() {
        if (view_load_more_root.visibility != View.VISIBLE) {
            view_load_more_root.visibility = View.VISIBLE
        }
        load_more_loading_view.visibility = View.VISIBLE
        load_more_load_end_view.visibility = View.GONE
        load_more_load_fail_view.visibility = View.GONE
    }

    /**
     * Both swap controls share this handler because the fragment is their click listener.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.iv_swap, R.id.tv_swap -> {
                // 重新请求列表数据, 显示课程选择弹框
                loadCourseList(false)
            }
            else -> {}
        }
    }

    /**
     * Closes the dialog on any answer; on success opens the player with the token payload and the
     * live flag, which is false when the answer has no data.
     */
    private fun requestPlayToken(courseId: String, liveId: String, tenantId: Long) {
        if (loadingDialog?.isShowing == true) {
            return
        }
        loadingDialog?.show()
        studyRepository.getLoginToken(
            PlayTokenBody(courseId, liveId, tenantId)
        ).observe(viewLifecycleOwner) { baseResponse: BaseResponse<PlayTokenResponse> ->
            loadingDialog?.dismiss()
            if (baseResponse.isSuccess()) {
                Logger.logDebug("StudyLog", "type: ${baseResponse.data?.type}")
                Logger.logDebug("StudyLog", "studentH5URL: ${baseResponse.data?.studentH5URL}")
                Logger.logDebug("StudyLog", "clientType: ${baseResponse.data?.clientType}")
                Logger.logDebug("StudyLog", "roomStatus: ${baseResponse.data?.roomStatus}")
                val isLive = baseResponse.data?.isLiveType ?: false
                TheRouter
                    .build("http://zenvetia.com/onlineLivePlayerActivity")
                    .withString("token", baseResponse.data?.payload)
                    .withBoolean("isLive", isLive)
                    .navigation(this@MainStudyFragment)
            }
        }
    }
}
