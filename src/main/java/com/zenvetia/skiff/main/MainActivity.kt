/*
 * Hosts a two-page home screen in which a ViewPager2 holds a study fragment at index 0 and a user
 * fragment at index 1. The RadioGroup is the only way to change page because swiping is turned
 * off. Each radio check sets the status bar colour and mode, then jumps to the matching page
 * without animation.
 */
package com.zenvetia.skiff.main

import android.graphics.Color
import android.os.Bundle
import android.widget.RadioGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.screen.StatusBarUtils
import app.user.UserFragment
import com.zenvetia.skiff.R
import com.zenvetia.skiff.base.BaseActivity
import com.zenvetia.skiff.study.MainStudyFragment

class MainActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val vp = findViewById<ViewPager2>(R.id.vp_main)
        val rg = findViewById<RadioGroup>(R.id.rg_main)

        val fraList = ArrayList<Fragment>()
        fraList.add(MainStudyFragment.newInstance())
        fraList.add(UserFragment.newInstance())
        val adapter = PageAdapter(supportFragmentManager, lifecycle, fraList)
        // Swiping is disabled so the page always follows the checked radio button; a swipe would
        // otherwise leave the radio selection and status bar colour out of step with the page.
        vp.isUserInputEnabled = false
        vp.adapter = adapter

        rg.setOnCheckedChangeListener { group, checkId ->
            when (checkId) {
                R.id.rb_study -> {
                    StatusBarUtils.setStatusBarColor(this, Color.WHITE)
                    StatusBarUtils.setStatusBarMode(this)
                    vp.setCurrentItem(0, false)
                }
                R.id.rb_mine -> {
                    // The Long literal is narrowed with toInt so the full ARGB value fits the Int
                    // colour parameter.
                    StatusBarUtils.setStatusBarColor(this, 0xFFF4F6F9.toInt())
                    StatusBarUtils.setStatusBarMode(this)
                    vp.setCurrentItem(1, false)
                }
            }
        }
    }

    /**
     * Returns fragments from a prebuilt list by position, and the page count equals the list size,
     * so every position asked for must be below that size.
     */
    class PageAdapter(fragmentManager: FragmentManager, lifecycle: Lifecycle, fragments: List<Fragment>) :
        FragmentStateAdapter(fragmentManager, lifecycle) {
        var list: List<Fragment> = fragments

        override fun createFragment(position: Int): Fragment {
            return list[position]
        }

        override fun getItemCount(): Int {
            return list.size
        }

    }
}
