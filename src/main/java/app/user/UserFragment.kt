/*
 * Builds the user profile tab from values cached in KvStorage: avatar, nickname, mobile and
 * melsanor id. Each value is decoded with an empty default, so missing data shows empty labels and
 * the default avatar. Three rows route to the download, settings and about screens through
 * TheRouter. Nickname and avatar then follow LiveEventBus posts on matching keys, which lets other
 * screens refresh this view without rebuilding it.
 */
package app.user

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.screen.KvStorage
import com.jeremyliao.liveeventbus.LiveEventBus
import com.zenvetia.skiff.R
import com.therouter.TheRouter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions

/**
 * A simple [Fragment] subclass.
 * Use the [UserFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class UserFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            it.getString("param1")
            it.getString("param2")
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val mView = inflater.inflate(R.layout.fragment_main_user, container, false)

        val userAvatar =
            mView.findViewById<ImageView>(R.id.iv_user_avatar)
        // user_avatar
        val userAvatarUrl = KvStorage.kv.decodeString("user_avatarUrl", "")
        // Placeholder and error both use the default avatar, so that image shows while loading and
        // when the URL is empty or fails, and CircleCrop draws it round.
        Glide.with(this)
            .load(userAvatarUrl)
            .placeholder(R.mipmap.user_avatar_default_ic)
            .error(R.mipmap.user_avatar_default_ic)
            .apply(RequestOptions.bitmapTransform(CircleCrop()))
            .into(userAvatar)


        val tvNickName = mView.findViewById<TextView>(R.id.tv_user_name)
        tvNickName.text = KvStorage.kv.decodeString("user_nickName", "")

        val tvMobile = mView.findViewById<TextView>(R.id.tv_user_phone_number)
        // The label prefix appears even when no mobile number is stored.
        tvMobile.text = "手机号:${KvStorage.kv.decodeString("user_mobile", "")}"

        val tvUserId = mView.findViewById<TextView>(R.id.tv_user_id)
        tvUserId.text = "ID:${KvStorage.kv.decodeString("user_melsanor_userid", "")}"

        mView.findViewById<LinearLayout>(R.id.ll_user_download).setOnClickListener(OnClickListener {
            TheRouter.build("http://zenvetia.com/videoDownload")
                .navigation(this@UserFragment)
        })

        mView.findViewById<LinearLayout>(R.id.ll_user_setting).setOnClickListener(OnClickListener {
            TheRouter.build("http://zenvetia.com/userSetting")
                .navigation(this@UserFragment)
        })


        mView.findViewById<LinearLayout>(R.id.ll_user_about_us).setOnClickListener(OnClickListener {
            TheRouter.build("http://zenvetia.com/aboutUs")
                .navigation(this@UserFragment)
        })

        var liveEventUserNickName =
            LiveEventBus.get("user_nickName", String::class.java)

        // Observed with the view's lifecycle owner, so updates stop once this view is destroyed.
        liveEventUserNickName.observe(viewLifecycleOwner, {
            // Only the TextView is updated here, and this code does not write the new nickname
            // back to KvStorage, so a rebuilt view shows whatever is stored there.
            tvNickName.text = it
        })


        var liveEventUserAvatarUrl =
            LiveEventBus.get("user_avatarUrl", String::class.java)
        liveEventUserAvatarUrl.observe(viewLifecycleOwner, {
            // This repeats the initial load's Glide options, so a posted avatar URL keeps the
            // circle crop and the default fallback images.
            Glide.with(this)
                .load(it)
                .placeholder(R.mipmap.user_avatar_default_ic)
                .error(R.mipmap.user_avatar_default_ic)
                .apply(RequestOptions.bitmapTransform(CircleCrop()))
                .into(userAvatar)

        })
        return mView

    }

    companion object {
        /**
         * Creates the fragment with an empty arguments bundle, since nothing is put into it.
         */
        fun newInstance() =
            UserFragment().apply {
                arguments = Bundle().apply {
                }
            }
    }
}
