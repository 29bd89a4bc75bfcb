/*
 * A plain holder with no constructor or inflate: every field stays unset until MyFilesActivity
 * assigns it.
 */
package com.valbelix.app.databinding

import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.tabs.TabLayout

/** Views of activity_my_files; MyFilesActivity looks them up and fills these fields itself. */
class MyFilesBinding {
    /**
     * Reading any of these lateinit fields before it is assigned throws
     * UninitializedPropertyAccessException, so assign them before any listener uses them.
     */
    lateinit var root: ConstraintLayout
    lateinit var adImage: ImageView
    lateinit var appBar: AppBarLayout
    lateinit var tabLayout: TabLayout
    lateinit var toolbar: MaterialToolbar
    lateinit var pager: ViewPager2
}
