/*
 * Feeds a ViewPager a fragment list that updatePages replaces as a whole, notifying the pager so
 * it rereads the count.
 */
package com.meltaren.mobile.series

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

class SeriesPagerAdapter(fm: FragmentManager): FragmentPagerAdapter(fm) {

    private val fragments = ArrayList<Fragment>()

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    fun updatePages(list: List<Fragment>) {
        fragments.clear()
        fragments.addAll(list)
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            // Titles depend on position only: index 1 is Seasons, and every other index reads
            // Overview.
            0 -> "Overview"
            1 -> "Seasons"
            else -> "Overview"
        }
    }
}
