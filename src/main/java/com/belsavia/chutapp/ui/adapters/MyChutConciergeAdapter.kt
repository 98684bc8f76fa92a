/*
 * Lists concierges from the view model's concierges LiveData in a RecyclerView, showing each one's
 * send date, shop name, name, image and a badge. The badge shows only when the view model's
 * badgeConcierges contains the row's userConciergeId. Tapping a row first stores a
 * TfConciergeRealm record with that send date and id in an async Realm transaction. Once that
 * write succeeds, the row hides its badge and opens RoomActivity for that concierge.
 */
package com.belsavia.chutapp.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.belsavia.chutapp.R
import com.belsavia.chutapp.data.TfConciergeDetail
import com.belsavia.chutapp.data.TfConciergeRealm
import com.belsavia.chutapp.ui.activities.RoomActivity
import com.belsavia.chutapp.viewmodel.ViewModelMyChut
import com.squareup.picasso.Picasso
import java.text.SimpleDateFormat

class MyChutConciergeAdapter(
    val viewModel: ViewModelMyChut,
    val activity: FragmentActivity
) : RecyclerView.Adapter<MyChutConciergeAdapter.ConciergeViewHolder>() {

    class ConciergeViewHolder(
        val v: View,
        val vm: ViewModelMyChut,
        val act: FragmentActivity
    ) : RecyclerView.ViewHolder(v) {

        /**
         * The formatter parses the full date-and-time sendDate, and the converter then prints only
         * year.month.day from it.
         */
        private val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        private val converter = SimpleDateFormat("yyyy.MM.dd")

        fun onBind(obj: TfConciergeDetail) {
            v.findViewById<ConstraintLayout>(R.id.layoutConcierge).setOnClickListener {
                // The success callback runs only after the write commits, so the badge is hidden
                // and the room opened only once the record is stored. On failure the stack trace
                // is printed and nothing opens.
                vm.realm.executeTransactionAsync({ realmAsync ->
                    val data = TfConciergeRealm().apply {
                        this.sendDate = obj.sendDate
                        this.userConciergeId = obj.userConciergeId
                    }
                    realmAsync.insertOrUpdate(data)
                }, {
                    v.findViewById<AppCompatImageView>(R.id.ivBadge).visibility = View.GONE
                    act.startActivity(RoomActivity.getIntent(act, obj.userConciergeId))
                }, {
                    it.printStackTrace()
                })
            }
            // The parse call throws if sendDate does not match the formatter's pattern, and
            // nothing in onBind catches it.
            val dateConverted = converter.format(formatter.parse(obj.sendDate))
            v.findViewById<AppCompatTextView>(R.id.tvConciergeSendDate).text = dateConverted
            v.findViewById<AppCompatTextView>(R.id.tvConciergeShopName).text = obj.followShopName
            v.findViewById<AppCompatTextView>(R.id.tvConciergeName).text = obj.conciergeName
            // Load failures that Picasso reports later are covered by error(). The catch covers
            // exceptions thrown while setting up the request, falling back to the same icon.
            try {
                Picasso.get().load(obj.imageUrl)
                    .placeholder(R.drawable.icon_mychut)
                    .error(R.drawable.icon_mychut)
                    .into(v.findViewById<AppCompatImageView>(R.id.ivConcierge))
            } catch (ex: Exception) {
                v.findViewById<AppCompatImageView>(R.id.ivConcierge).setImageResource(R.drawable.icon_mychut)
            }

            // Visibility is set in both branches on every bind, since a recycled row may still
            // show the previous item's badge.
            val badgeConcierges = vm.badgeConcierges.value
            if (badgeConcierges != null && badgeConcierges.contains(obj.userConciergeId)) {
                v.findViewById<AppCompatImageView>(R.id.ivBadge).visibility = View.VISIBLE
            } else {
                v.findViewById<AppCompatImageView>(R.id.ivBadge).visibility = View.GONE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConciergeViewHolder {
        return ConciergeViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.adapter_mychut_carte_concierge,
                parent,
                false
            ), viewModel, activity
        )
    }

    override fun getItemCount(): Int {
        // A null list gives zero rows. onBindViewHolder reads the same LiveData, and leaves a row
        // unbound if the value turns null between the two calls.
        return viewModel.concierges.value?.count() ?: 0
    }

    override fun onBindViewHolder(holder: ConciergeViewHolder, position: Int) {
        val obj = viewModel.concierges.value?.let { it[position] }
        obj?.let {
            holder.onBind(it)
        }
    }
}
