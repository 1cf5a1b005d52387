/*
 * Adjusts an Activity window's status bar: its icon tint, background color and transparency. The
 * two reflection helpers flip a vendor-specific dark-icon bit and report whether the window
 * accepted it. setStatusBarMode and setStatusBarColor both try API 23 first, then setMiuiDarkIcon,
 * then setMeizuDarkIcon, and share the result codes 0 to 3. setStatusBarColor paints the bar only
 * when one of those paths exists, and it overwrites systemUiVisibility with 0, so calling it after
 * setStatusBarMode removes the light-status-bar flag that method set on API 23 and later.
 * setTransparentStatusBar stands apart and lays content out behind the bars.
 */
package app.screen

import android.annotation.TargetApi
import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.core.view.ViewCompat

object StatusBarUtils {

    /**
     * 设置魅族状态栏字体深色模式
     *
     * @param window 需要设置的窗口
     * @param dark   是否深色模式
     * @return 是否兼容
     */
    fun setMeizuDarkIcon(window: Window?, dark: Boolean): Boolean {
        // Returns true only when both hidden fields were found and the edited attributes were
        // written back; a missing field or any other exception leaves it false.
        var result = false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false
        }
        if (window != null) {
            try {
                val params = window.attributes
                val darkFlag = WindowManager.LayoutParams::class.java
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON")

                val meizuFlags = WindowManager.LayoutParams::class.java
                        .getDeclaredField("meizuFlags")

                darkFlag.isAccessible = true
                meizuFlags.isAccessible = true
                // The flag constant is static, so it is read with a null receiver; it then serves
                // as a bit mask on the per-window flags field.
                val bit = darkFlag.getInt(null)

                var value = meizuFlags.getInt(params)
                // Example with a mask of 0b0010: an existing value of 0b0101 becomes 0b0111 when
                // dark, and 0b0111 becomes 0b0101 when not dark; all other bits keep their values.
                if (dark) {
                    value = value or bit
                } else {
                    value = value and bit.inv()
                }
                meizuFlags.setInt(params, value)
                // Reassigning the attributes is what pushes the edited params to the window;
                // changing the params object alone does not apply them.
                window.attributes = params
                result = true
            } catch (e: Exception) {

            }
        }


        return result
    }

    fun setMiuiDarkIcon(window: Window?, dark: Boolean): Boolean {
        var result = false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false
        }

        if (window != null) {
            val clazz = window.javaClass
            try {
                // The class and its static flag are looked up by name at runtime; where they do
                // not exist the lookup throws and the method returns false.
                val layoutParams = Class.forName("android.view.MiuiWindowManager\$LayoutParams")
                val field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE")
                val darkModeFlag = field.getInt(layoutParams)
                val setExtraFlags = clazz.getMethod("setExtraFlags", Integer.TYPE, Integer.TYPE)
                // setExtraFlags takes a value and a mask: passing the flag as both sets the bit,
                // while passing 0 with the flag as mask clears only that bit.
                if (dark) {
                    setExtraFlags.invoke(window, darkModeFlag, darkModeFlag)//设置黑色字体
                } else {
                    setExtraFlags.invoke(window, 0, darkModeFlag)//清除黑色字体
                }
                result = true

            } catch (e: Exception) {

            }

        }
        return result
    }

    /**
     *0=none,1=MIUI,2=魅族,3=6.0
     */
    fun setStatusBarMode(activity: Activity): Int {
        // Returns 3 on API 23 and later after requesting dark icons through the light-status-bar
        // flag, otherwise 1 or 2 depending on which reflection helper succeeds, and 0 when none
        // does or the API level is below 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                return 3
            } else if (setMiuiDarkIcon(activity.window, true)) {
                return 1
            } else return if (setMeizuDarkIcon(activity.window, true)) {
                2
            } else 0
        }
        return 0
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun setStatusBarColor(activity: Activity, statusColor: Int) {
        val result: Int
        // Same probe order as setStatusBarMode, but on API 23 it only records 3 without setting
        // the light-status-bar flag; on lower levels the helpers switch the icons to dark as a
        // side effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = 3
        } else if (setMiuiDarkIcon(activity.window, true)) {
            result = 1
        } else if (setMeizuDarkIcon(activity.window, true)) {
            result = 2
        } else {
            result = 0
        }

        // With no dark-icon path available, the window keeps its current status bar unchanged.
        if (result == 0) {
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = activity.window
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = statusColor
            window.decorView.systemUiVisibility = 0
            // The first child of the content frame is the Activity's root layout; disabling
            // fitsSystemWindows and reapplying insets stops it from padding itself for the status
            // bar. Nothing happens if no content view has been set yet.
            val mContentView = activity.window.findViewById<ViewGroup>(android.R.id.content)
            val mChildView = mContentView.getChildAt(0)
            if (mChildView != null) {
                ViewCompat.setFitsSystemWindows(mChildView, false)
                ViewCompat.requestApplyInsets(mChildView)
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    fun setTransparentStatusBar(activity: Activity) {
        val build = Build.VERSION.SDK_INT
        // On API 21 and later the layout flags let content extend under both the status and
        // navigation bars, and both bars become fully transparent; the translucent flags are
        // cleared first because the bar colors are ignored while they are set.
        if (build >= Build.VERSION_CODES.LOLLIPOP) {
            val window = activity.window
            //设置 SystemUiVisibility 属性
            val option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            window.decorView.systemUiVisibility = option
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            //设置状态栏颜色
            window.statusBarColor = Color.TRANSPARENT
            //设置导航栏颜色
            window.navigationBarColor = Color.TRANSPARENT
        } else if (build >= Build.VERSION_CODES.KITKAT) {
            // On API 19 and 20 only the translucent status flag is available, which gives a
            // semi-transparent bar with content drawn beneath it.
            activity.window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

}
