/*
 * Supplies the pager's two pages, tracks at position 0 and stats at 1, and decides which pages
 * survive notifyDataSetChanged.
 */
package de.galvevel.topics8LITE

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerAdapter

/**
 * A [FragmentPagerAdapter] that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
class SectionsPagerAdapter(fm: FragmentManager) :
    FragmentPagerAdapter(
        fm
    ) {

    override fun getItem(position: Int): Fragment {

        when (position) {
            0 -> return TracksFragment()
            1 -> return StatsFragment()
            else -> return Fragment()

        }
    }

    /**
     * Only TracksFragment reports POSITION_UNCHANGED. Any other page gets POSITION_NONE, so a
     * data-set change detaches and reattaches it, which rebuilds its view.
     */
    override fun getItemPosition(`object`: Any): Int {
        if (`object` is TracksFragment) {
            return PagerAdapter.POSITION_UNCHANGED
        }
        return PagerAdapter.POSITION_NONE
    }


    override fun getCount(): Int {
        // Show 2 total pages.
        return 2
    }
}
