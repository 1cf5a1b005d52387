/*
 * Activity that adds no behaviour of its own beyond giving its base class a fixed title string and
 * a content layout id.
 */
package com.zenvetia.skiff.study

import android.os.Bundle
import com.zenvetia.skiff.R
import com.zenvetia.skiff.base.BaseTitleActivity

class StudyVideoGeneration : BaseTitleActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun getTitleText(): String {
        return "点播生成中"
    }

    override fun getContentLayoutId(): Int {
        return R.layout.activity_study_video_generation
    }
}
