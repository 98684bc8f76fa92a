/*
 * Shows the news items held in the view model's listNewsItems as a list whose first and last rows
 * use their own layouts. getItemViewType picks TOP, BOTTOM or MIDDLE by position,
 * onCreateViewHolder inflates the matching layout into one of three holders, and onBindViewHolder
 * hands each holder its item. Each holder fills in a date and a title and, on click, asks the view
 * model for the item's details by shortId. The live data must hold a list whenever the adapter is
 * queried, since every access unwraps it with !!.
 */
package com.belsavia.chutapp.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.belsavia.chutapp.R
import com.belsavia.chutapp.data.NewsItem
import com.belsavia.chutapp.misc.UtilityObj
import com.belsavia.chutapp.misc.setOnSafeClickListener
import com.belsavia.chutapp.viewmodel.ViewModelTopics

//Adapter for the news items of the Info section (first, middle and last items use separate layouts)

class TopicsInfoAdapter(
    private val viewModel: ViewModelTopics
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Position 0 is checked first, so in a one-item list the only row is TOP; with three items,
     * positions 0, 1 and 2 give TOP, MIDDLE and BOTTOM.
     */
    override fun getItemViewType(position: Int): Int = when (position) {
        0 -> TOP
        viewModel.listNewsItems.value!!.size -1 -> BOTTOM
        else -> MIDDLE
    }

    /**
     * The view type picks both the layout and the holder class, and any value other than TOP or
     * BOTTOM falls through to the middle layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TOP -> {
                val view = inflater.inflate(R.layout.adapter_view_info_top, parent, false)
                TopVh(view, viewModel)
            }
            BOTTOM -> {
                val view = inflater.inflate(R.layout.adapter_view_info_bottom, parent, false)
                BottomVh(view, viewModel)
            }
            else -> {
                val view = inflater.inflate(R.layout.adapter_view_info_middle, parent, false)
                MiddleVh(view, viewModel)
            }
        }
    }

    /**
     * An empty list gives zero rows, so getItemViewType and onBindViewHolder are not called for
     * it.
     */
    override fun getItemCount(): Int = viewModel.listNewsItems.value!!.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each holder type has its own onBind because each layout uses different view ids for its
        // date and title.
        when (holder) {
            is TopVh -> holder.onBind(viewModel.listNewsItems.value!![position])
            is MiddleVh -> holder.onBind(viewModel.listNewsItems.value!![position])
            is BottomVh -> holder.onBind(viewModel.listNewsItems.value!![position])
        }
    }

    companion object {
        const val TOP = 1
        const val BOTTOM = 2
        const val MIDDLE = 3
    }


//ViewHolder class for the TOP section of the adapter (first item)

    class TopVh(private val v: View, val viewModel: ViewModelTopics):RecyclerView.ViewHolder(v) {
        fun makeClickable(){
            v.isClickable = true
        }
        /**
         * The click listener is set again on every bind, so a recycled row opens the item it now
         * shows.
         */
        fun onBind(obj: NewsItem) {
            v.findViewById<TextView>(R.id.tvAdapterInfoDateTop).text =
                UtilityObj.transformDate(obj.publishAt)
            v.findViewById<TextView>(R.id.tvAdapterInfoDetailsTop).text = obj.title
            v.setOnSafeClickListener {
                viewModel.getNewsDetailedItem(obj.shortId)
            }
        }
    }

//ViewHolder class for the BOTTOM section of the adapter (last item)
    class BottomVh(private val v:View,val viewModel: ViewModelTopics):RecyclerView.ViewHolder(v){
        fun makeClickable(){
            v.isClickable = true
        }
        fun onBind(obj:NewsItem){
            v.findViewById<TextView>(R.id.tvAdapterInfoDateBottom).text = UtilityObj.transformDate(obj.publishAt)
            v.findViewById<TextView>(R.id.tvAdapterInfoDetailsBottom).text = obj.title
            v.setOnSafeClickListener {
                viewModel.getNewsDetailedItem(obj.shortId)
            }
        }
    }

//ViewHolder class for all Items between the first and the last Item (Middle)
    class MiddleVh(private val v:View,val viewModel: ViewModelTopics):RecyclerView.ViewHolder(v){
        fun makeClickable(){
            v.isClickable = true
        }
        fun onBind(obj:NewsItem){
            v.findViewById<TextView>(R.id.tvAdapterInfoDateMiddle).text = UtilityObj.transformDate(obj.publishAt)
            v.findViewById<TextView>(R.id.tvAdapterInfoDetailsMiddle).text = obj.title
            v.setOnSafeClickListener {
                viewModel.getNewsDetailedItem(obj.shortId)
            }
        }
    }
}
