/*
 * Shows related items as cards, each with its first image (loaded by Picasso), its name and a
 * tax-included price. Each holder keeps the activity so that tapping a card can swap a
 * SimpleWebViewFragment for the item's url into the frameTopicsForFragments container. The adapter
 * reads the passed list by position for both count and binding.
 */
package com.belsavia.chutapp.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.belsavia.chutapp.R
import com.belsavia.chutapp.data.RelatedItem
import com.belsavia.chutapp.ui.fragments.SimpleWebViewFragment
import com.squareup.picasso.Picasso

//an adapter for the related items card display

class RelatedItemsAdapter(private val list:MutableList<RelatedItem>,private val act:FragmentActivity):RecyclerView.Adapter<RelatedItemsAdapter.RelItemViewHolder>() {

    class RelItemViewHolder(private val view:View, private val act: FragmentActivity):RecyclerView.ViewHolder(view){
        fun bindView(obj:RelatedItem){
            // Only the first image is shown, so each item's images list must hold at least one
            // entry or this indexing throws.
            Picasso.get().load(obj.images[0].url).into(view.findViewById<ImageView>(R.id.ivRelatedItemPic))
            view.findViewById<TextView>(R.id.tvRelatedItemName).text=obj.name
            // With a non-numeric sellPrice, the price text is left empty. "12800" becomes
            // "12,800円(税込)", grouped by the default locale.
            val price=obj.sellPrice.toIntOrNull()
            if (price!=null){
                view.findViewById<TextView>(R.id.tvRelatedItemPrice).text="%,d円(税込)".format(price)
            } else {
                view.findViewById<TextView>(R.id.tvRelatedItemPrice).text=""
            }
            //init click listeners
            view.findViewById<CardView>(R.id.cvRelatedItem).setOnClickListener{
                val urlStr=obj.url
                // A blank or whitespace-only url makes the tap do nothing; otherwise the
                // transaction goes on the back stack, so Back returns to the previous screen.
                if (urlStr.isNotBlank()){
                    //create new simple webview fragment
                    act.supportFragmentManager.beginTransaction().addToBackStack("simpleWebview").replace(R.id.frameTopicsForFragments,
                            SimpleWebViewFragment.newInstance(obj.url),"simpleWebview").commit()
                }
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RelItemViewHolder {
        // The activity is passed through so the click handler can reach its support fragment
        // manager.
        return RelItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.adapter_related_item,parent,false),act)
    }

    override fun getItemCount(): Int {
       return list.size
    }

    override fun onBindViewHolder(holder: RelItemViewHolder, position: Int) {
        // Binding uses the same list as getItemCount, so positions map straight onto list indices.
        holder.bindView(list[position])
    }
}
