package com.valbelix.app

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.drararen.DownloadsFragment
import app.drararen.DrararenFilesFragment

/**
 * The two My Files tabs: the account's Drararen files, then the downloads (titled by
 * ActivityWindowListener).
 */
class MyFilesPagerAdapter(activity: MyFilesActivity) : FragmentStateAdapter(activity) {
    override fun getItemCount() = 2

    override fun createFragment(position: Int): Fragment =
        if (position == 0) DrararenFilesFragment() else DownloadsFragment()
}
