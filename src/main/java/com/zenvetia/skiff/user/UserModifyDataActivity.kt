/*
 * Profile editor for the avatar and nickname. An avatar comes from the camera or the gallery. The
 * camera path is: CAMERA permission, TakePicture into the cache URI cropOutputUri, then a UCrop
 * square crop, then upload. The gallery path uploads the picked image directly. A successful
 * upload stores the returned fileUrl in avatarUrl and shows the local file. The save button checks
 * the nickname length and sends the user id, avatarUrl and nickname. On success it persists both
 * values in KvStorage, posts them on LiveEventBus and finishes.
 */
package com.zenvetia.skiff.user

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.text.InputFilter
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import app.network.RetrofitClient
import app.screen.KvStorage
import app.screen.UriFileUtils
import app.screen.dialog.LoadingDialog
import app.screen.dialog.MediaDialog
import app.user.ByteLengthFilter
import app.user.api.UserApi
import com.jeremyliao.liveeventbus.LiveEventBus
import com.zenvetia.skiff.R
import com.zenvetia.skiff.base.BaseResponse
import com.zenvetia.skiff.base.BaseTitleActivity
import com.zenvetia.skiff.user.body.UpdatePersonalInfoDody
import com.zenvetia.skiff.user.response.HeadImgUploadResponse
import com.yalantis.ucrop.UCrop
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import common.ui.toast.ToastUtil
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

class UserModifyDataActivity : BaseTitleActivity() {
    /**
     * Stays empty until an upload in this screen succeeds; it is sent as-is on save but persisted
     * and broadcast only when non-empty.
     */
    private var avatarUrl: String = ""
    /**
     * Created in onCreate and shared by every upload, so only one progress dialog exists per
     * screen.
     */
    private var loadingDialog: LoadingDialog? = null
    override fun getTitleText(): String {
        return "修改个人资料"
    }

    override fun getContentLayoutId(): Int {
        return R.layout.activity_user_modify_data
    }

    /**
     * Assigned first thing in onCreate; onAvatarUploaded loads the uploaded file into it.
     */
    private lateinit var avatarView: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        avatarView = findViewById<ImageView>(R.id.iv_user_avatar)
        val llModifyNickname = findViewById<LinearLayout>(R.id.ll_modify_name)
        val llModifyAvatar = findViewById<LinearLayout>(R.id.ll_modify_avatar)
        llModifyAvatar.setOnClickListener(::showAvatarPicker)

        val etUserName = findViewById<EditText>(R.id.et_user_name)
        etUserName.setText(KvStorage.kv.decodeString("user_nickName", ""))
        etUserName.filters = arrayOf<InputFilter>(ByteLengthFilter(32))

        val tvSure = findViewById<TextView>(R.id.tv_sure)
        tvSure.setOnClickListener { onSaveClick(etUserName, it) }
        // Made once per onCreate: the camera writes into this URI and UCrop reads from it, so it
        // must exist before any launcher fires.
        cropOutputUri = createCacheFileUri()
        loadingDialog = LoadingDialog(this)
        loadingDialog?.setMessage("上传中")

        // The default avatar icon is the placeholder and also the error image, so a missing stored
        // URL still shows an icon.
        val storedAvatarUrl = KvStorage.kv.decodeString("user_avatarUrl")
        Glide.with(this)
            .load(storedAvatarUrl)
            .placeholder(R.mipmap.user_avatar_default_ic)
            .error(R.mipmap.user_avatar_default_ic)
            .apply(RequestOptions.bitmapTransform(CircleCrop()))
            .into(avatarView)
    }


    private var croppedUri: Uri? = null
    private lateinit var cropOutputUri: Uri
    /**
     * Launchers are registered in property initializers, so registration happens before the
     * activity starts, as registerForActivityResult requires.
     */
    private val cameraPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isSuccess -> onImagePermissionResult(isSuccess) }
    private val storagePermissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            onStoragePermissionsResult(
                permissions
            )
        }
    private val takePictureLauncher: ActivityResultLauncher<Uri> =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { success -> onPictureTaken(success) }
    private val pickImageLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri -> onImagePicked(uri) }

    /**
     * Granted: capture a full-size photo into cropOutputUri, which onPictureTaken then crops;
     * denied: a toast only.
     */
    private fun onImagePermissionResult(isSuccess: Boolean) {
        if (isSuccess) {
            takePictureLauncher.launch(cropOutputUri)
        } else {
            ToastUtil.showToast("需要获取权限")
        }
    }

    private fun onStoragePermissionsResult(permissions: Map<String, Boolean>) {
        // 结果取决于最后一项权限
        var isGranted = false
        // Example: entries false then true show the storage toast yet still launch the camera; an
        // empty map launches nothing.
        for (entry in permissions.entries) {
            if (!entry.value) {
                isGranted = false
                ToastUtil.showToast("需要获取存储权限")
            } else {
                isGranted = true
            }
        }
        if (isGranted) {
            takePictureLauncher.launch(cropOutputUri)
        }
    }

    /**
     * Gallery images skip cropping and go straight to upload; a null URI, from backing out of the
     * picker, does nothing.
     */
    private fun onImagePicked(uri: Uri?) {
        uri?.let {
            uploadAvatar(it)
        }
    }


    private fun uploadAvatar(uri: Uri) {
        // A dialog still showing from an earlier upload is dismissed and shown again as
        // non-cancelable, so back cannot hide it mid-upload.
        if (loadingDialog?.isShowing == true) {
            loadingDialog?.dismiss()
        }
        loadingDialog?.setCancelable(false)
        loadingDialog?.show()


        val file = UriFileUtils.getFileFromUri(this, uri)
        // On this early return the loading dialog shown above is dismissed.
        if (file == null) {
            loadingDialog?.dismiss()
            ToastUtil.showToast("该图片文件异常，请选择其它图片。")
            return
        }
        // The file goes in a multipart part named "file" under its own file name.
        val requestFile: RequestBody =
            file.asRequestBody("multipart/form-data".toMediaTypeOrNull())
        val body: MultipartBody.Part =
            MultipartBody.Part.createFormData("file", file.name, requestFile)

        // This upload uses a UserApi created with the base URL and 60, not the default client used
        // for the other calls.
        RetrofitClient.create(UserApi::class.java, RetrofitClient.getBaseUrl(), 60)
            .uploadAvatar(body)
            .observe(this) { data -> onAvatarUploaded(file, data) }
    }

    private fun onAvatarUploaded(
        file: File,
        data: BaseResponse<*>
    ) {
        // Only a success carrying data sets avatarUrl. The data is cast to HeadImgUploadResponse,
        // and the view shows the local file rather than the remote URL. The dialog is dismissed on
        // every path, including failure, which shows no message.
        if (data.isSuccess()) {
            if (data.getData() != null) {
                ToastUtil.showToast("上传头像成功")
                avatarUrl = (data.getData() as HeadImgUploadResponse).fileUrl
                Glide.with(this)
                    .load(file)
                    .placeholder(R.mipmap.user_avatar_default_ic)
                    .error(R.mipmap.user_avatar_default_ic)
                    .apply(RequestOptions.bitmapTransform(CircleCrop()))
                    .into(avatarView)
            }
        }
        loadingDialog?.dismiss()
    }


    /**
     * Uses the external cache when storage is mounted, otherwise the internal cache.
     * createTempFile already creates the file, so createNewFile is a no-op.
     * FileProvider.getUriForFile throws IllegalArgumentException unless a provider with authority
     * com.zenvetia.skiff.provider covers that directory.
     */
    private fun createCacheFileUri(): Uri {
        // 缓存目录
        val cacheDir: File? = if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            externalCacheDir // 获取外部缓存目录
        } else {
            cacheDir // 获取内部缓存目录
        }
        // 创建文件
        val cachePath: File =
            File.createTempFile("tmp_image_file" + System.currentTimeMillis(), ".png", cacheDir)
        cachePath.createNewFile()
        cachePath.deleteOnExit()

        // 通过FileProvider创建一个content类型的Uri
        val uriForFile: Uri = FileProvider.getUriForFile(
            this,
            "com.zenvetia.skiff.provider", cachePath
        )
        Log.e("xyz", "photoFile " + cachePath.getAbsoluteFile() + " \n 是否存在: " + cachePath.exists());
        return uriForFile

    }
    /**
     * Same steps as createCacheFileUri but returns the File; the content URI it builds is
     * discarded. Each call makes a new timestamped file.
     */
    private fun createCacheFile(): File {
        // 缓存目录
        val cacheDir: File? = if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            externalCacheDir // 获取外部缓存目录
        } else {
            cacheDir // 获取内部缓存目录
        }
        // 创建文件
        val cachePath: File =
            File.createTempFile("tmp_image_file" + System.currentTimeMillis(), ".png", cacheDir)
        cachePath.createNewFile()
        cachePath.deleteOnExit()

        // 通过FileProvider创建一个content类型的Uri
        val uriForFile: Uri = FileProvider.getUriForFile(
            this,
            "com.zenvetia.skiff.provider", cachePath
        )
        Log.e("xyz", "photoFile " + cachePath.getAbsoluteFile() + " \n 是否存在: " + cachePath.exists());
        return cachePath
    }

    /**
     * After a successful capture, UCrop crops cropOutputUri into a fresh cache file. The crop is
     * 1:1, at most 500x500, with a circular dim layer and no bottom controls. start(this) delivers
     * the result to onActivityResult. A cancelled capture does nothing.
     */
    private fun onPictureTaken(success: Boolean) {
        if (success) {
            val file: File = createCacheFile()
            val options = UCrop.Options()
            options.setHideBottomControls(true)
            options.setCircleDimmedLayer(true)

            UCrop.of(
                cropOutputUri,
                Uri.fromFile(file)
            )
                .withOptions(options)
                .withAspectRatio(1f, 1f)
                .withMaxResultSize(500, 500)
                .start(this)
        }
    }


    private fun showAvatarPicker(view: View) {
        val dialog = MediaDialog(this)
        dialog.listener = object : MediaDialog.MediaListener {
            override fun onTakePicture() {
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }

            override fun onSelectAlbum() {
                pickImageLauncher.launch("image/*")

            }

        }
        dialog.show()

    }


    /**
     * UCrop reports through onActivityResult, not the launchers. An OK crop with output is
     * uploaded; RESULT_ERROR with data shows the error; other results are ignored.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            croppedUri = (if (data == null) null else UCrop.getOutput(data))
            croppedUri?.let {
                uploadAvatar(it)
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            if (data != null) {
                ToastUtil.showToast("裁剪失败: " + UCrop.getError(data))
            }
        }
    }


    private fun onSaveClick(editText: EditText, view: View) {
        // Example: "a" scores 1 and is rejected, "ab" scores 2 and one CJK character scores 2,
        // both accepted; spaces count too.
        if (getDisplayLength(editText.text.toString()) < 2) {
            ToastUtil.showToast("昵称不能低于2个字符")
            return
        }

        val userId = KvStorage.kv.decodeLong("user_id")
        val personalInfoDody = UpdatePersonalInfoDody(
            userId,
            avatarUrl,
            editText.text.toString()
        )
        RetrofitClient.create(UserApi::class.java).updatePersonalInfo(personalInfoDody)
            .observe(this) { data -> onUpdateInfoResponse(editText, data) }
    }

    private fun onUpdateInfoResponse(
        editText: EditText,
        data: BaseResponse<*>
    ) {
        // A failed save gives no feedback and keeps the screen open. On success, the avatar is
        // saved and broadcast only if this screen uploaded one; a non-empty nickname is stored and
        // posted on "user_nickName".
        if (data.isSuccess()) {
            if (!TextUtils.isEmpty(avatarUrl)) {
                LiveEventBus.get<String>("user_avatarUrl").post(avatarUrl)
                KvStorage.kv.encode("user_avatarUrl", avatarUrl)
            }
            if (!TextUtils.isEmpty(editText.text.toString())) {
                KvStorage.kv.encode("user_nickName", editText.text.toString())
                LiveEventBus.get<String>("user_nickName").post(editText.text.toString())
            }
            ToastUtil.showToast("修改成功")
            finish()
        }
    }

    /**
     * 获取显示长度，非ASCII字符按2计
     *
     * @param str 字符串
     * @return 显示长度
     */
    private fun getDisplayLength(str: String): Int {
        if (TextUtils.isEmpty(str)) return 0
        var flength = 0
        var i = 0
        val length = str.length
        while (i < length) {
            // Counts UTF-16 chars, so "a中" gives 1+2=3 and an emoji made of a surrogate pair gives
            // 4.
            val code = str[i].code
            flength += if (code < 0x80) 1 else 2
            i++
        }
        return flength
    }


}
