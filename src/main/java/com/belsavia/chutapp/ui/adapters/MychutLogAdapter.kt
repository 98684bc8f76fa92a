/*
 * Shows the user's order history as point-log cards, reading orders straight from the view model's
 * orderDetailList value on each count and bind, so the adapter keeps no list of its own. It does
 * not observe that value, so rows change only when something notifies the adapter. Each card shows
 * a points-used block only when points were spent, then a points-earned block. It ends with a
 * purchase section that is rebuilt on every bind: one inflated row per purchased item, numbered
 * from 1, with the order total on the last row.
 */
package com.belsavia.chutapp.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.belsavia.chutapp.R
import com.belsavia.chutapp.misc.formatToYen
import com.belsavia.chutapp.network.response.OrderDetail
import com.belsavia.chutapp.viewmodel.ViewModelMyChut

class MychutLogAdapter(val viewModel: ViewModelMyChut) :
    RecyclerView.Adapter<MychutLogAdapter.LogViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogViewHolder {
        return LogViewHolder(
            v = LayoutInflater.from(parent.context)
                .inflate(R.layout.adapter_mychut_log, parent, false)
        )
    }

    /**
     * A null list value counts as zero rows.
     */
    override fun getItemCount(): Int = viewModel.orderDetailList.value?.size ?: 0

    override fun onBindViewHolder(holder: LogViewHolder, position: Int) {
        // The list is read again at bind time; if its value is null, the holder is left as it was.
        val data = viewModel.orderDetailList.value?.get(position)
        if (data != null) {
            holder.bindData(data)
        }
    }

    class LogViewHolder(val v: View) : RecyclerView.ViewHolder(v) {

        fun bindData(order: OrderDetail) {
            // The used-points group is hidden first because holders are recycled; it is shown
            // again only when usedPoints is above 0, so a card with zero used points never keeps a
            // previous order's block.
            v.findViewById<Group>(R.id.groupPointsUsed).visibility = GONE
            // use points
            if (order.usedPoints > 0) {
                // date
                v.findViewById<Group>(R.id.groupPointsUsed).visibility = VISIBLE
                // The same slip date, formatted by OrderDetail.convertDate, fills the used-points,
                // earned-points and purchase headers.
                v.findViewById<TextView>(R.id.tvLogDatePointsUsed).text =
                    OrderDetail.convertDate(order.slipDate)

                // points
                v.findViewById<TextView>(R.id.tvLogPointsUsed).text =
                    "${order.usedPoints}pt"

                // ShopName
                v.findViewById<TextView>(R.id.tvLogShopPointsUsed).text =
                    "${order.shopName}　" + "購入金額分"
            }

            // date
            v.findViewById<TextView>(R.id.tvLogDatePointsEarned).text =
                OrderDetail.convertDate(order.slipDate)

            // points
            v.findViewById<TextView>(R.id.tvLogPointEarned).text =
                "${order.gainedPoints}pt"

            // ShopName
            v.findViewById<TextView>(R.id.tvLogShopPointsEarned).text =
                "${order.shopName}　" + "購入金額分"

            // then get purchases
            // date
            v.findViewById<TextView>(R.id.tvLogDate02).text =
                OrderDetail.convertDate(order.slipDate)
            // ShopName
            v.findViewById<TextView>(R.id.tvLogShopName).text =
                order.shopName

            // bind purchase items, keeping only the first child of the holder
            val layout = v.findViewById<LinearLayout>(R.id.linearLayoutItemHolder).children.first()
            // Keeps the holder's first child and drops the item rows added by the previous bind;
            // the holder must have at least one child, because first() throws otherwise.
            v.findViewById<LinearLayout>(R.id.linearLayoutItemHolder).removeAllViews()
            v.findViewById<LinearLayout>(R.id.linearLayoutItemHolder).addView(layout)
            // listNonNull must be non-null here, because !! throws otherwise; an empty list adds
            // no rows and so no total. Example: three items give rows labelled "1 : ", "2 : ", "3
            // : ", with the total group shown only in the third.
            for (i in 0 until order.listNonNull!!.size) {
                // Each row is inflated without a parent, so its root layout params are dropped;
                // addView below supplies full-width, wrap-content params instead.
                val item = LayoutInflater.from(v.context.applicationContext)
                    .inflate(R.layout.adapter_mychut_log_inner, null)
                val purchaseItem = order.listNonNull!![i]

                // counter text
                item.findViewById<TextView>(R.id.tvLogItemCount).text = "${i + 1} : "

                // purchase name
                item.findViewById<TextView>(R.id.tvLogItemProduct).text = purchaseItem.itemName

                // purchase number
                item.findViewById<TextView>(R.id.tvLogItemNumber).text = purchaseItem.itemCode

                // purchase price with tax
                item.findViewById<TextView>(R.id.tvLogItemPrice).text =
                    purchaseItem.itemPriceWithTax.formatToYen()

                // purchase color and size
                if (purchaseItem.itemColor.isNotBlank() && purchaseItem.itemSize.isNotBlank()) {
                    // Colour and size share one line, shown only when both are non-blank;
                    // otherwise the freshly inflated row keeps its layout's default visibility.
                    item.findViewById<TextView>(R.id.tvLogItemColorAndSize).visibility = VISIBLE
                    item.findViewById<TextView>(R.id.tvLogItemColorAndSize).text =
                        "${purchaseItem.itemColor} / ${purchaseItem.itemSize}"
                }

                // show total only on last item
                if (i == order.listNonNull!!.size - 1) {
                    // show group
                    item.findViewById<Group>(R.id.groupLogTotalOrderAmount).visibility = VISIBLE
                    // total order amount with tax
                    item.findViewById<TextView>(R.id.tvLogItemTotal).text =
                        order.totalPurchaseWithTax.formatToYen()
                }

                // finally, add row of specific purchase item to card
                v.findViewById<LinearLayout>(R.id.linearLayoutItemHolder).apply {
                    addView(
                        item,
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                    )
                }
            }
        }
    }
}
