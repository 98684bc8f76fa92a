/*
 * Shows the messages of one concierge room from ViewModelRoom's conciergeMessage list. Each row
 * gets its date, text, an optional image, the concierge avatar taken from conciergeMessageTop, and
 * an optional link. Tapping a link replaces the contents of frameRoomsEntireOverlay with
 * SimpleWebViewFragment and adds that change to the back stack, so Back returns to the messages.
 * Each optional part is explicitly shown or hidden on every bind, so recycled rows do not keep the
 * previous message's image or link visibility.
 */
package com.belsavia.chutapp.ui.adapters

import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.belsavia.chutapp.R
import com.belsavia.chutapp.data.TfConciergeDetail
import com.belsavia.chutapp.data.TfConciergeMessageDetail
import com.belsavia.chutapp.ui.fragments.SimpleWebViewFragment
import com.belsavia.chutapp.viewmodel.ViewModelRoom
import com.squareup.picasso.Picasso
import java.text.SimpleDateFormat

class MyChutConciergeMessageAdapter(
    val viewModel: ViewModelRoom,
    val activity: FragmentActivity
) :
    RecyclerView.Adapter<MyChutConciergeMessageAdapter.ConciergeMessageViewHolder>() {
    class ConciergeMessageViewHolder(itemView: View, val activity: FragmentActivity) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * Same pattern pair as the concierge list: a full timestamp goes in and year.month.day
         * comes out. A sendDate in any other form makes parse throw during binding.
         */
        private val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        private val converter = SimpleDateFormat("yyyy.MM.dd")

        fun onBind(
            conciergeMessage: TfConciergeMessageDetail,
            conciergeDetail: TfConciergeDetail?
        ) {
            itemView.findViewById<AppCompatTextView>(R.id.text_view_time).text =
                converter.format(formatter.parse(conciergeMessage.sendDate))
            itemView.findViewById<AppCompatTextView>(R.id.text_view_message_detail).text =
                conciergeMessage.message
            // The check uses isEmpty, not isBlank, so a whitespace-only imageUrl still makes the
            // image visible. That image then ends on the now_loading_other placeholder, through
            // either error() or the catch.
            if (conciergeMessage.imageUrl.isEmpty()) {
                itemView.findViewById<AppCompatImageView>(R.id.image_message_detail).visibility =
                    View.GONE
            } else {
                itemView.findViewById<AppCompatImageView>(R.id.image_message_detail).visibility =
                    View.VISIBLE
                try {
                    Picasso.get().load(conciergeMessage.imageUrl)
                        .placeholder(R.drawable.now_loading_other)
                        .error(R.drawable.now_loading_other)
                        .into(itemView.findViewById<AppCompatImageView>(R.id.image_message_detail))
                } catch (ex: Exception) {
                    itemView.findViewById<AppCompatImageView>(R.id.image_message_detail)
                        .setImageResource(R.drawable.now_loading_other)
                }

            }
            // The avatar falls back to icon_mychut when there is no top detail, when its imageUrl
            // is blank, or when starting the load throws. Load errors reported by Picasso also
            // show it through error().
            if (conciergeDetail != null) {
                if (!conciergeDetail.imageUrl.isBlank()) {
                    try {
                        Picasso.get().load(conciergeDetail.imageUrl)
                            .placeholder(R.drawable.icon_mychut).error(R.drawable.icon_mychut).into(itemView.findViewById<AppCompatImageView>(R.id.ivConciergeImageMessage))
                    } catch (ex: Exception) {
                        itemView.findViewById<AppCompatImageView>(R.id.ivConciergeImageMessage).setImageResource(R.drawable.icon_mychut)
                    }
                } else {
                    itemView.findViewById<AppCompatImageView>(R.id.ivConciergeImageMessage).setImageResource(R.drawable.icon_mychut)
                }
            } else {
                itemView.findViewById<AppCompatImageView>(R.id.ivConciergeImageMessage).setImageResource(R.drawable.icon_mychut)
            }
            // The underline flag is OR-ed onto the existing paint flags so the other flags stay
            // set. A row later bound without a link only has its visibility reset.
            if (conciergeMessage.targetUrl.isNotBlank()) {
                val tvTargetUrl = itemView.findViewById<AppCompatTextView>(R.id.text_view_link_message_detail)
                tvTargetUrl.visibility = View.VISIBLE
                tvTargetUrl.text = conciergeMessage.targetUrl
                tvTargetUrl.paintFlags =
                    tvTargetUrl.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                // The listener captures this bind's message, so a recycled row always opens the
                // URL of the message it currently shows. The URL is trimmed before the fragment
                // gets it, while the displayed text is not.
                tvTargetUrl.setOnClickListener {
                    activity.supportFragmentManager.beginTransaction()
                        .addToBackStack("simpleWebview")
                        .replace(
                            R.id.frameRoomsEntireOverlay,
                            SimpleWebViewFragment.newInstance(
                                conciergeMessage.targetUrl.trim()
                            )
                        )
                        .commit()
                }
            } else {
                itemView.findViewById<AppCompatTextView>(R.id.text_view_link_message_detail).visibility =
                    View.GONE
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ConciergeMessageViewHolder {
        return ConciergeMessageViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_list_message, parent, false),
            activity
        )
    }

    override fun onBindViewHolder(holder: ConciergeMessageViewHolder, position: Int) {
        // The !! throws if the list is null at bind time. Because getItemCount reports zero for a
        // null list, rows are only bound once a list is set. conciergeMessageTop may be null, and
        // onBind handles that case.
        holder.onBind(
            viewModel.conciergeMessage.value!![position],
            viewModel.conciergeMessageTop.value
        )
    }

    /**
     * A null message list counts as zero rows.
     */
    override fun getItemCount(): Int = viewModel.conciergeMessage.value?.count() ?: 0
}
