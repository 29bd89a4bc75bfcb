package com.valbelix.app

import app.analytics.AnalyticsHelper
import com.google.android.material.tabs.TabLayout

/**
 * Logs each My Files tab the user switches to.
 */
class TabSelectListener : TabLayout.OnTabSelectedListener {
    override fun onTabSelected(tab: TabLayout.Tab) {
        AnalyticsHelper.logAction("tab_selected_${tab.position}", "my_files_activity")
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {}

    override fun onTabReselected(tab: TabLayout.Tab) {}
}
