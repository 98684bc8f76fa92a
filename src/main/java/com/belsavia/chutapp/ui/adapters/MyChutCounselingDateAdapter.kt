/*
 * Shows a list of concierge visit records that can grow in steps, with a placeholder cell when
 * there are none. resetData starts the list at an initial count and refreshData extends it. Both
 * put the first currentMaxCount entries of a source list into items, submit them, and report
 * through onAfterSet whether more entries remain. Tapping a row's arrow calls back into
 * setExpandedView, which flips isExpanded on the stored entries and rebuilds through refreshData
 * with the same count. Each entry's type field picks its cell, and 1 means the placeholder.
 */
package com.belsavia.chutapp.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.belsavia.chutapp.ChutApplication
import com.belsavia.chutapp.R
import com.belsavia.chutapp.data.TfConciergeSize
import kotlinx.android.synthetic.main.concierge_past_visits_cell.view.*

class MyChutCounselingDateAdapter :
    ListAdapter<TfConciergeSize, RecyclerView.ViewHolder>(DEFAULT_ITEM_DIFF_CALLBACK) {

    companion object {
        /**
         * Rows match by id, so a row keeps its identity while its expand state changes; contents
         * match by equality of the whole entry.
         */
        private val DEFAULT_ITEM_DIFF_CALLBACK =
            object : DiffUtil.ItemCallback<TfConciergeSize>() {
                override fun areItemsTheSame(
                    old: TfConciergeSize,
                    new: TfConciergeSize
                ): Boolean {
                    return old.id == new.id
                }

                override fun areContentsTheSame(
                    old: TfConciergeSize,
                    new: TfConciergeSize
                ): Boolean {
                    return old == new
                }
            }
    }

    // Placeholder entry of view type 1, shown as the empty cell until resetData brings entries
    private var items: List<TfConciergeSize> = listOf(TfConciergeSize(type = 1)).also { submitList(it) }
    // Number of entries from the source list currently shown; resetData sets it and refreshData
    // grows it.
    var currentMaxCount: Int = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // View type 1 gets the empty-state layout; every other type value falls through to the
        // visit row layout.
        return when (viewType) {
            1 -> {
                EmptyViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(
                            R.layout.adapter_my_chut_carte_counseling_date_empty,
                            parent, false
                        )
                )
            }
            else -> {
                ViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.concierge_past_visits_cell, parent, false)
                )
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // EmptyViewHolder needs no binding. The divider flag compares position against items, so
        // only the final shown entry hides its bottom divider.
        when (holder) {
            is ViewHolder -> holder.onBind(
                getItem(position),
                (position == items.size - 1)
            ) { setExpandedView(it) }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return getItem(position).type
    }

    private fun setExpandedView(s: String) {
        // isExpanded is flipped on the existing entry objects, so map returns the same instances,
        // and every entry sharing the tapped id toggles. refreshData then keeps the same number of
        // entries because currentMaxCount is unchanged, and notifyDataSetChanged rebinds every row
        // to show the new state.
        items.map {
            if (it.id == s) {
                it.isExpanded = !it.isExpanded
            }
            it
        }.also {
            refreshData(it)
        }
    }

    fun resetData(
        list: List<TfConciergeSize>,
        setInitialCount: Int = 4,
        onAfterSet: (Boolean) -> Unit = {},
    ) {
        // Example: 10 entries with the default 4 keep the first 4 and report true; an empty list
        // shows one placeholder and reports false, since 0 is not above 4.
        currentMaxCount = setInitialCount
        items = list.take(currentMaxCount).ifEmpty { listOf(TfConciergeSize(type = 1)) }
        onAfterSet.invoke(list.size > currentMaxCount)
        submitList(items)
        notifyDataSetChanged()
    }

    fun refreshData(
        list: List<TfConciergeSize>,
        increaseMaxBy: Int = 0,
        onAfterSet: (Boolean) -> Unit = {},
    ) {
        // Example continuing from 4: increaseMaxBy 4 shows 8 of 10 and reports true; another 4
        // makes the count 12, take stops at 10, and the callback gets false. Unlike resetData, an
        // empty list here leaves no placeholder row.
        currentMaxCount += increaseMaxBy
        items = list.take(currentMaxCount)
        onAfterSet.invoke(list.size > currentMaxCount)
        submitList(items)
        notifyDataSetChanged()
    }

    class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun onBind(
            item: TfConciergeSize,
            isLastItem: Boolean,
            onArrowClick: (id: String) -> Unit
        ) {
            itemView.apply {
                dateTextView.text = item.visitedDateFormatted
                shopNameTextView.text = item.followShopName + "\u3000" + item.conciergeName
                storeAndConciergeTextView.text =
                    ChutApplication.applicationContext.getString(
                        R.string.store_name_and_concierge,
                        item.followShopName,
                        item.conciergeName
                    )
                // A missing measurement shows as a dash in its slot of the formatted string.
                bustAndUnderTextView.text =
                    ChutApplication.applicationContext.getString(
                        R.string.bust_and_under_measurements,
                        item.bust ?: "-", item.under ?: "-"
                    )
                waistAndHipTextView.text =
                    ChutApplication.applicationContext.getString(
                        R.string.waist_and_hip_measurements,
                        item.west ?: "-", item.hip ?: "-"
                    )
                // The memo line is shown only when visitMemo is non-null; the explicit GONE clears
                // it on a recycled view.
                item.visitMemo?.let {
                    commentTextView.visibility = VISIBLE
                    commentTextView.text = it
                } ?: run { commentTextView.visibility = GONE }
                // Expanded rows show the detail layout and turn the arrow by 180 degrees;
                // collapsed rows reset both, because views are reused.
                if (item.isExpanded) {
                    expandedLayoutView.visibility = VISIBLE
                    arrowImageView.rotation = 180.0f
                } else {
                    expandedLayoutView.visibility = GONE
                    arrowImageView.rotation = 0.0f
                }
                expandConciergeClickView.setOnClickListener {
                    onArrowClick.invoke(item.id)
                }
                divBottom.visibility = if (isLastItem) GONE else VISIBLE
            }
        }
    }
}
