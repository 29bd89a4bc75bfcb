package com.valbelix.app

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

/**
 * MyFilesActivity draws behind the system bars: this pads its root by them, and titles the tabs of
 * MyFilesPagerAdapter.
 */
class ActivityWindowListener(private val activity: MyFilesActivity) :
    OnApplyWindowInsetsListener, TabLayoutMediator.TabConfigurationStrategy {

    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        return insets
    }

    override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
        tab.text = activity.getString(if (position == 0) R.string.tab_drararen_files else R.string.tab_downloads)
    }
}
