package app.screen

import android.content.Context
import android.content.res.Resources
import android.graphics.Point

class ScreenUtils {

    companion object {

        /**
         * Transform the dp unit to the px unit of view.
         *
         * @param context The context.
         * @param dp The value of dp unit.
         * @return The value of px unit.
         */
        fun dpToPx(context: Context, dp: Float): Int {
            val scale = context.resources.displayMetrics.density
            // Adding 0.5 before truncating rounds to the nearest pixel for non-negative dp: 10 dp
            // at density 2.75 gives 27.5 + 0.5 = 28 px.
            return (dp * scale + 0.5f).toInt()
        }

        fun dpToPxSystem(dp: Float): Int {
            // Uses the system Resources, so it needs no Context; the rounding is the same as in
            // dpToPx.
            val scale = Resources.getSystem().displayMetrics.density
            return (dp * scale + 0.5f).toInt()
        }
        /**
         * Returns the display size in pixels
         *
         * @param context Instance of context
         */
        fun getScreenSize(context: Context): Point {
            val disMetrics = context.resources.displayMetrics
            val width = disMetrics.widthPixels
            val height = disMetrics.heightPixels
            return Point(width, height)
        }
    }

}
