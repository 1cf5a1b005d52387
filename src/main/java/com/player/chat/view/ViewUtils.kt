/*
 * Sets view visibility instantly, or by fading alpha through ViewPropertyAnimator.
 */
package com.player.chat.view

import android.view.View

object ViewUtils {
    fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Fades the view in or out (300 ms); it is GONE once faded out.
     */
    fun setVisibleAnimated(view: View, visible: Boolean) {
        // Cancelling drops a pending fade-out's end action, so it cannot hide a view being shown.
        view.animate().cancel()
        if (visible) {
            // A view that is already visible fades in from its current alpha.
            if (view.visibility != View.VISIBLE) {
                view.alpha = 0f
                view.visibility = View.VISIBLE
            }
            view.animate().alpha(1f).setDuration(300).start()
        } else {
            view.animate().alpha(0f).setDuration(300).withEndAction { view.visibility = View.GONE }.start()
        }
    }
}
