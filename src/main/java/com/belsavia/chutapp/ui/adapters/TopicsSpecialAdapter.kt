/*
 * Shows one image per special item and opens the item's link in a web view when the image is
 * tapped. The adapter reads items straight from the live data it is given. It loads each image by
 * URL with Picasso, and a tap replaces the activity's frameTopicsForFragments container with a
 * SimpleWebViewFragment.
 */
package com.belsavia.chutapp.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView

import com.belsavia.chutapp.R
import com.belsavia.chutapp.data.SpecialItem
import com.belsavia.chutapp.ui.fragments.SimpleWebViewFragment
import com.squareup.picasso.Picasso

//Adapter for the image list of the Special section

class TopicsSpecialAdapter(
    private val list: MutableLiveData<List<SpecialItem>>,
    val act:FragmentActivity
) : RecyclerView.Adapter<TopicsSpecialAdapter.ISAViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ISAViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.adapter_view_special, parent, false)
        return ISAViewHolder(view)

    }

    /**
     * Returns zero while the live data holds no list, so no row is bound before items arrive.
     */
    override fun getItemCount(): Int = list.value?.size ?: 0

    override fun onBindViewHolder(holder: ISAViewHolder, position: Int) {
        with(holder) {
            with(list.value!![position]) {
                //Using picasso library to load the item's image from its URL
                Picasso.get()
                    .load(url)
                    .placeholder(R.drawable.now_loading)
                    .error(R.drawable.now_loading)
                    .into(itemView.findViewById<ImageView>(R.id.ivAdapterSpecial))
                // The transaction is added to the back stack under simpleWebview, so Back removes
                // the web view and shows the previous fragment again.
                itemView.findViewById<ImageView>(R.id.ivAdapterSpecial).setOnClickListener {
                    //Opens the item's link in a SimpleWebViewFragment inside the activity
                    act.supportFragmentManager.beginTransaction()
                        .addToBackStack("simpleWebview")
                        .replace(R.id.frameTopicsForFragments,
                            SimpleWebViewFragment.newInstance(link),
                            "simpleWebview").commit()

                }

            }
        }
    }

    class ISAViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
