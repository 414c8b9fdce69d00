/*
 * Serves a replaceable list of pager fragments, and updatePages swaps the whole list before
 * notifying the pager.
 */
package com.meltaren.mobile.live

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

class LivePagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    private val fragments = mutableListOf<Fragment>()
    override fun getItem(position: Int): Fragment = fragments[position]

    fun updatePages(list: List<Fragment>) {
        fragments.clear()
        fragments.addAll(list)
        notifyDataSetChanged()
    }
    override fun getCount(): Int = fragments.size

    /**
     * Titles depend only on position, so they stay Info, Related and EPG whatever fragments are
     * passed in, and any other position shows Info.
     */
    override fun getPageTitle(position: Int): CharSequence? = when (position) {
        0 -> "Info"
        1 -> "Related"
        2 -> "EPG"
        else -> "Info"
    }

}
