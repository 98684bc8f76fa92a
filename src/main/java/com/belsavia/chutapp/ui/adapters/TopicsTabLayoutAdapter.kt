/*
 * Supplies a pager's tab fragments and titles, with the titles taken from the info_activity_tabs
 * string array, which is read lazily on first use.
 */
package com.belsavia.chutapp.ui.adapters

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.belsavia.chutapp.R

class TopicsTabLayoutAdapter(
    fm: FragmentManager,
    private val fragmentList:List<Fragment>,
    context: Context
) : FragmentStatePagerAdapter(fm){
    private val tabList:Array<String> by lazy { context.resources.getStringArray(R.array.info_activity_tabs)}

    override fun getItem(position: Int): Fragment = fragmentList[position]

    override fun getPageTitle(position: Int): CharSequence= tabList[position]

    /**
     * The page count follows the title array, so fragmentList needs at least that many entries for
     * getItem.
     */
    override fun getCount(): Int = tabList.size
}
