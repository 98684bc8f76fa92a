package com.belsavia.chutapp.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView

import com.belsavia.chutapp.R
import com.belsavia.chutapp.data.TfCoupon
import com.belsavia.chutapp.eventbus.GoToCoupon
import com.belsavia.chutapp.eventbus.GoToPage
import com.belsavia.chutapp.misc.UtilityObj
import com.belsavia.chutapp.misc.formatPoints
import com.belsavia.chutapp.misc.formatTfDate
import com.belsavia.chutapp.misc.formatToYen
import com.belsavia.chutapp.network.response.MemberDetails
import com.belsavia.chutapp.viewmodel.ViewModelMyChut
import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat
import java.util.Calendar

import org.greenrobot.eventbus.EventBus

//adapter for displaying mychut my card contents

//This adapter accepts a list of the mychut main page view objects: so these can be coupon or membershipCard items. We can check the type of the objects in the list set in viewModel. based on them, we can display the viewholder accordingly
class MychutMyCardContentsAdapter (val viewModel: ViewModelMyChut, val context: Context):RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object{
        const val MEMBERS_CARD=0

        const val COUPON=1
    }
    /**
     * Anything that is not a MemberDetails gets the coupon layout, so the list is expected to hold
     * only MemberDetails and TfCoupon items.
     */
    override fun getItemViewType(position: Int): Int {
        //if the item at this position is a members card
        return if (viewModel.myChutCardViews.value?.get(position) is MemberDetails){
            MEMBERS_CARD
        }else{
            COUPON
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater= LayoutInflater.from(parent.context)
        return when(viewType){
            // 0 is MEMBERS_CARD; every other view type inflates the coupon layout.
            MEMBERS_CARD-> VhCard(inflater.inflate(R.layout.adapter_mychut_my_card_memebers_card,parent,false),viewModel)
            else-> VhCoupon(inflater.inflate(R.layout.adapter_mychut_my_card_coupon,parent,false))

        }
    }

    override fun getItemCount(): Int {
        return viewModel.myChutCardViews.value?.size?:0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The list is read from the view model on every bind. The casts below rely on
        // getItemViewType having picked the holder type from the item at this same position.
        val objList=viewModel.myChutCardViews.value
        val obj=if (objList!=null){
            objList[position]
        }else null

        when(holder){
            is VhCard->{
                holder.bindData(obj as MemberDetails)
            }
            is VhCoupon->{
                holder.bindData(obj as TfCoupon)
            }
        }
        //display the special offer tag on the first view of the list except for the card
        if (position==1){
            if (holder is VhCoupon){
                holder.itemView.findViewById<TextView>(R.id.tvMyCardCouponSpecialOffer).visibility=View.VISIBLE
            }
        }

    }

    //view holder for a coupon display
    class VhCoupon(private val v: View):RecyclerView.ViewHolder(v){
        /**
         * Parses expireEndDate, which must match this pattern. The second formatter gives the
         * dotted date that is shown.
         */
        private val formatFrom= SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        private val formatter=SimpleDateFormat("yyyy.MM.dd")
        fun bindData(obj: TfCoupon){
            Picasso.get().load(obj.imageUrl).into(v.findViewById<ImageView>(R.id.ivMyCardCouponImage))
            v.findViewById<TextView>(R.id.tvMyCardCouponDetails).text=obj.title
            v.findViewById<TextView>(R.id.tvMyCardCouponDate).text=formatTfDate(obj.releaseDate)
            //on init make this view gone
            v.findViewById<TextView>(R.id.tvMyCardCouponSpecialOffer).visibility=View.GONE

            //calculate expire end date on subtracting 1 seconds
            val expEnd=formatFrom.parse(obj.expireEndDate)
            val calendar=Calendar.getInstance()
            calendar.time=expEnd

            // The end timestamp is exclusive. An end of 00:00:00 on day N is shown as day N-1, the
            // last full valid day.
            calendar.add(Calendar.SECOND,-1)

            //set formatted end date
            val newEndDate=calendar.time
            // The start date goes through formatTfDate, while the adjusted end date is a Date and
            // uses the local formatter.
            v.findViewById<TextView>(R.id.tvMyCardCouponValidity).text="："+formatTfDate(obj.expireStartDate)+" 〜 "+formatter.format(newEndDate)

            //button functionality
            v.setOnClickListener {
                EventBus.getDefault().post(GoToCoupon(obj.couponId,obj.couponKind))
            }
        }

    }

    //view holder for member's card display
    class VhCard(private val v: View, val viewModel: ViewModelMyChut): RecyclerView.ViewHolder(v){
            /**
             * Fields are written on every bind because holders are recycled. The no-coupons group
             * is hidden first and shown again only when it applies.
             */
            fun bindData(obj:MemberDetails){
                //init gone member's card warning group
                v.findViewById<Group>(R.id.groupMembersCardNoCoupons).visibility=View.GONE

                v.findViewById<TextView>(R.id.tvUserID).text="ID："+obj.barcodeNumber
                v.findViewById<TextView>(R.id.tvMembersCardNextRank).text=obj.getUserNextRank()
                v.findViewById<TextView>(R.id.tvMembersCardMoneySpent).text=obj.amountYenToDate.formatToYen()
                v.findViewById<TextView>(R.id.tvMembersCardMoneyUntilNextRank).text=obj.getAmountUntilNext()
                v.findViewById<TextView>(R.id.tvMembersCardStageRenewal).text=obj.getCardRenewal()
                v.findViewById<TextView>(R.id.tvMembersPoints).text=obj.points.formatPoints()
                v.findViewById<TextView>(R.id.tvMembersCardPointExpireDate).text=obj.formatDate(obj.pointExpirationDate)

                //display barcode
                v.findViewById<ImageView>(R.id.ivMembersCardBarcode).setImageBitmap(UtilityObj.getBarcode(obj.barcodeNumber))

                // The header and status bar drawables are resource ids taken from the current rank
                // enum.
                v.findViewById<ImageView>(R.id.ivMembersCardHeader).setImageDrawable(v.context.getDrawable( obj.getCurrentRankEnum().header))

                v.findViewById<ImageView>(R.id.ivMembersCardStatusBar).setImageDrawable(v.context.getDrawable( obj.getCurrentRankEnum().statusBar))

                //set the onclick listeners
                v.findViewById<TextView>(R.id.tvMembersCardRankUpProgram).setOnClickListener {
                    EventBus.getDefault().post(GoToPage(v.context.getString(R.string.url_rankup_program)))
                }

                //setclick listener for mycutgear
                v.findViewById<ImageButton>(R.id.ivMycutGear).setOnClickListener {
                    EventBus.getDefault().post(GoToPage(v.context.getString(R.string.url_account_settings)))
                }
                //if there are no coupons, display the groupMembersCardNoCoupons group

                val list=viewModel.myChutCardViews.value!!
                // Size 1 means the list holds only the member card, so there are no coupons.
                if (list.size==1){
                    v.findViewById<Group>(R.id.groupMembersCardNoCoupons).visibility=View.VISIBLE
                }
            }
    }
}
