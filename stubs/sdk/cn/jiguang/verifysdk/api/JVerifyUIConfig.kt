// Stand-in for JVerification's JVerifyUIConfig (cn.jiguang.verifysdk.api): the look of the one-click
// login page. The stand-in draws no page; the Builder keeps everything it is given (each setter's
// arguments under the setter's name, custom views in order) so it can be read back.
package cn.jiguang.verifysdk.api

import android.view.View
import android.widget.Toast

class JVerifyUIConfig private constructor(builder: Builder) {

    /** Setter name -> the arguments it was last given. */
    val settings: Map<String, List<Any?>> = LinkedHashMap(builder.settings)

    /** Views given to addCustomView, with their finish flag and click callback, in order. */
    val customViews: List<CustomView> = ArrayList(builder.customViews)

    /** Login button offset from the top in dp; no setter for it is used, so it keeps this default. */
    val logBtnOffsetY: Int = DEFAULT_LOG_BTN_OFFSET_Y

    class CustomView(val view: View, val finishFlag: Boolean, val callback: JVerifyUIClickCallback?)

    class Builder {
        internal val settings = LinkedHashMap<String, List<Any?>>()
        internal val customViews = ArrayList<CustomView>()

        private fun keep(name: String, vararg args: Any?): Builder {
            settings[name] = args.toList()
            return this
        }

        fun setStatusBarHidden(hidden: Boolean) = keep("setStatusBarHidden", hidden)
        fun setNavTransparent(transparent: Boolean) = keep("setNavTransparent", transparent)
        fun setNavHidden(hidden: Boolean) = keep("setNavHidden", hidden)
        fun setLogoHeight(height: Int) = keep("setLogoHeight", height)
        fun setLogoWidth(width: Int) = keep("setLogoWidth", width)
        fun setLogoImgPath(path: String?) = keep("setLogoImgPath", path)
        fun setNumberColor(color: Int) = keep("setNumberColor", color)
        fun setNumberSize(size: Number?) = keep("setNumberSize", size)
        fun setNumberTextBold(bold: Boolean) = keep("setNumberTextBold", bold)
        fun setLogBtnText(text: String?) = keep("setLogBtnText", text)
        fun setLogBtnTextColor(color: Int) = keep("setLogBtnTextColor", color)
        fun setLogBtnHeight(height: Int) = keep("setLogBtnHeight", height)
        fun setLogBtnWidth(width: Int) = keep("setLogBtnWidth", width)
        fun setLogBtnTextBold(bold: Boolean) = keep("setLogBtnTextBold", bold)
        fun setLogBtnImgPath(path: String?) = keep("setLogBtnImgPath", path)
        fun setLogBtnTextSize(size: Int) = keep("setLogBtnTextSize", size)
        fun setAppPrivacyOne(name: String?, url: String?) = keep("setAppPrivacyOne", name, url)
        fun setAppPrivacyTwo(name: String?, url: String?) = keep("setAppPrivacyTwo", name, url)
        fun setAppPrivacyColor(baseColor: Int, clauseColor: Int) = keep("setAppPrivacyColor", baseColor, clauseColor)
        fun enablePrivacyCheckDialog(enable: Boolean) = keep("enablePrivacyCheckDialog", enable)
        fun enableHintToast(enable: Boolean, toast: Toast?) = keep("enableHintToast", enable, toast)
        fun setPrivacyMarginB(margin: Int) = keep("setPrivacyMarginB", margin)
        fun setCheckedImgPath(path: String?) = keep("setCheckedImgPath", path)
        fun setUncheckedImgPath(path: String?) = keep("setUncheckedImgPath", path)
        fun setPrivacyTextCenterGravity(center: Boolean) = keep("setPrivacyTextCenterGravity", center)
        fun setPrivacyTextSize(size: Int) = keep("setPrivacyTextSize", size)
        fun setPrivacyWithBookTitleMark(mark: Boolean) = keep("setPrivacyWithBookTitleMark", mark)

        fun addCustomView(view: View, finishFlag: Boolean, callback: JVerifyUIClickCallback?): Builder {
            customViews.add(CustomView(view, finishFlag, callback))
            return this
        }

        fun build(): JVerifyUIConfig = JVerifyUIConfig(this)
    }

    private companion object {
        // The offset LoginHelper's comment assumes ("a 200 dp button offset").
        const val DEFAULT_LOG_BTN_OFFSET_Y = 200
    }
}
