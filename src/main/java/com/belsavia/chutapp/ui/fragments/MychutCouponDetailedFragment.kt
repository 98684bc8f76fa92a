/*
 * Shows one coupon from the activity's shared view model and lets the user mark it as used.
 * onCreate reads the GoToCoupon argument, and onViewCreated finds the coupon with the same id and
 * kind, fills in its date, title, image and linked body, then checks Realm for a UsedCoupon and
 * checks the expiry. A used or expired coupon gets a grey, inert button; otherwise the button
 * opens a two-button PromptFragment whose yes event is USED_COUPON. The event handler reacts to
 * that value by greying the button and writing a UsedCoupon record asynchronously.
 */
package com.belsavia.chutapp.ui.fragments

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.belsavia.chutapp.R
import com.belsavia.chutapp.data.UsedCoupon
import com.belsavia.chutapp.eventbus.GoToCoupon
import com.belsavia.chutapp.eventbus.PromptEnums
import com.belsavia.chutapp.misc.UtilityObj
import com.belsavia.chutapp.misc.formatTfDate
import com.belsavia.chutapp.misc.formatTfDateLong
import com.belsavia.chutapp.misc.getBackArrow
import com.belsavia.chutapp.ui.activities.MychutActivity
import com.belsavia.chutapp.viewmodel.ViewModelMyChut
import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.regex.Pattern

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Key under which newInstance stores the GoToCoupon and onCreate reads it back.
 */
private const val GO_TO_COUPON = "param1"






class MychutCouponDetailedFragment : Fragment() {

    /**
     * Taken from the activity in onViewCreated, so it holds the same coupons list and realm as
     * anything else that asks that activity; before then it is null.
     */
    var viewModel: ViewModelMyChut? = null

    // Per instance, from the arguments in onCreate: the coupon that the event handler and
    // onViewCreated look up.
    private var theCouponId: String? = null
    private var theCouponKind: Int? = null









    /**
     * Reached only while registered, that is between onStart and onStop. It reacts to USED_COUPON
     * and ignores every other PromptEnums value.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun usedTheCoupon(e: PromptEnums) {

        if (e == PromptEnums.USED_COUPON) {

            // Gives the button the same grey, click-free state that onViewCreated uses for a used
            // coupon, so the screen changes without being rebuilt.
            requireView().findViewById<Button>(R.id.btnCouponDetails)
                .apply {
                    this.setBackgroundResource(R.drawable.button_login_grey_out)
                    text = getText(R.string.coupon_has_been_used)
                    setOnClickListener(null)
                }


            // realm で 使用済みとする
            val coupon = viewModel!!.coupons.value!!.firstOrNull {
                it.couponId == theCouponId && it.couponKind == theCouponKind
            }

            // The record's uniqueId is the coupon's usedId, the same value onViewCreated queries,
            // so on a later visit the coupon is shown as used.
            viewModel!!.realm.executeTransactionAsync { realm ->
                realm.insertOrUpdate(UsedCoupon().apply {
                    uniqueId = coupon!!.usedId
                })
            }
        }
    }





    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // Both fields come from one serialized GoToCoupon; a missing argument skips this
            // block, and a value of another type makes the cast throw.
            theCouponId = (it.getSerializable(GO_TO_COUPON) as GoToCoupon).couponId
            theCouponKind = (it.getSerializable(GO_TO_COUPON) as GoToCoupon).couponKind

        }
    }



    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_coupon, container, false)
    }


    private var backArrow: ImageView? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        viewModel = ViewModelProviders.of(activity!!).get(ViewModelMyChut::class.java)


        // Default label; for a used or expired coupon the button block below overwrites it with
        // plain text.
        requireView().findViewById<Button>(R.id.btnCouponDetails)?.text =
            HtmlCompat.fromHtml(
                getString(R.string.use_this_coupon_note),
                HtmlCompat.FROM_HTML_MODE_LEGACY
            )


        // Needs coupons already loaded (value!!), and a coupon matches only when both id and kind
        // are equal.
        val coupon = viewModel!!.coupons.value!!.firstOrNull { it.couponId == theCouponId &&
                 it.couponKind == theCouponKind }

        // With nothing to show, the fragment leaves through openTabMyCard and sets up no other
        // view.
        if (coupon == null) {
            // should match with send coupon id, kind

            openTabMyCard()// 表示するものを失うので元にもどる

        } else {


            //////////////// BACK ARROW - visible
            backArrow = getBackArrow(activity!!)?.apply { visibility = View.VISIBLE }



            ////////////////// used or not
            val used = viewModel!!.realm.where(UsedCoupon::class.java)
                .equalTo("uniqueId", coupon.usedId)
                .findFirst()

            // Used means only that a UsedCoupon with this usedId exists in Realm.
            val isUsed = (used != null)


            ///////////////////// release date
            requireView()
                .findViewById<TextView>(R.id.tvCouponDetailsDate)
                .apply {
                    text = formatTfDate(coupon.releaseDate)
                }

            //////////////////// title
            requireView()
                .findViewById<TextView>(R.id.tvCouponDetailTitle)
                .apply {
                    text = coupon.title
                }


            /////////////////// img
            Picasso.get()
                .load(coupon.imageUrl)
                .into(requireView().findViewById<ImageView>(R.id.ivCouponDetailPic))



            /////////////////////////// body + url

            // <% + something + %> 形式の url を探す
            val pattern = Pattern.compile("<%((?:http|www).*?)%>")

            requireView().findViewById<TextView>(R.id.tvCouponDetailBody).apply {
                
                // A transparent highlight avoids a coloured flash on tap, and LinkMovementMethod
                // is what makes link spans in the text respond to clicks.
                highlightColor = Color.TRANSPARENT
                    movementMethod = LinkMovementMethod.getInstance()

                    text = UtilityObj.makeSomeUrls(
                    coupon.body,
                    pattern, "<%", "%>"
                )
            }


            /////////////////// valid date start & end

            requireView().findViewById<Button>(R.id.btnCouponDetails)
                .apply {


                    ////////////////check date - valid start & end
                    // datesは valid dateではなくexpire date use.

                    val dateFormatWithTime = SimpleDateFormat("MM.dd - HH:mm")
                    // expireEndDate must be non-null and in this exact pattern, or the !! or the
                    // parse throws before the button is set up.
                    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

                    // seconds 1 minus
                    val expireDate: Date =
                        Calendar.getInstance().also { it.time = dateFormat.parse(coupon.expireEndDate!!) }
                            .apply { add(Calendar.SECOND, -1) }
                            .run {
                                // The end time minus one second is both expireDate and the end
                                // shown in the valid period, e.g. an end of 00:00:00 shows as
                                // 23:59 of the previous day.
                                time.also {

                                    requireView().findViewById<TextView>(R.id.tvCouponDetailValidPeriod).apply {
                                        text =
                                            formatTfDateLong(coupon.expireStartDate) + " 〜 " + dateFormatWithTime.format(
                                                it
                                            )
                                    }
                                }
                            }


                    // When both hold, used wins, since the text checks isUsed first.
                    if (isUsed || isDateOver(date = expireDate)) {

                        setBackgroundResource(R.drawable.button_login_grey_out)
                        setOnClickListener(null)

                        text =
                            if (isUsed) "このクーポンは利用済みです"
                            else "このクーポンは有効期限切れです"



                    } else {

                        //OnClick
                        setOnClickListener {
                            // The prompt is added on top of this fragment rather than replacing
                            // it, and it goes on the back stack, so Back closes it and leaves this
                            // screen in place.
                            activity!!
                                .supportFragmentManager
                                .beginTransaction()
                                .addToBackStack("PromptFrag")
                                .add(
                                    R.id.frameMychutOverNavi,
                                    PromptFragment.newInstance(
                                        isTwoButton = true,
                                        msgBody = getString(R.string.use_this_coupon),
                                        msgConfirm =  getString(R.string.basic_yes),
                                        msgDeny =  getString(R.string.basic_no),
                                        yesE = PromptEnums.USED_COUPON,
                                        noE = PromptEnums.WONT_USE_COUPON
                                    ),
                                    "PromptFrag"
                                ).commit()



                        }
                    }

                }


        }
    }

    /**
     * Pops the top back stack entry, then starts MychutActivity.
     */
    fun openTabMyCard(){
        activity!!.supportFragmentManager.popBackStack() //元にもどる
        startActivity(Intent(activity, MychutActivity::class.java))
    }

    /**
     * Strictly after: at exactly the adjusted expireDate, e.g. 23:59:59.000, the coupon still
     * counts as valid.
     */
    private fun isDateOver(date: java.util.Date): Boolean {
        return Calendar.getInstance().time.after(date)

    }


























    /////////////////// EventBus //////////////////
    override fun onStart() {
        super.onStart()
        // The handler gets events only while registered, so a prompt answer posted while this
        // fragment is stopped is not handled here.
        EventBus.getDefault().register(this)
    }

    override fun onResume() {
        super.onResume()
        // backArrow stays null when no coupon matched, and then this line and the one in onPause
        // do nothing.
        backArrow?.visibility = View.VISIBLE
    }

    override fun onPause() {
        backArrow?.visibility = View.GONE
        super.onPause()
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }





    companion object {

        const val TAG = "couponDetailedFrag"


        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param gtc the coupon to show.
         * @return A new instance of fragment MychutCouponDetailedFragment.
         */
        @JvmStatic
        fun newInstance(gtc: GoToCoupon) =
            MychutCouponDetailedFragment().apply {
                // The GoToCoupon goes in under GO_TO_COUPON, the key onCreate reads.
                arguments = Bundle().apply {
                    putSerializable(GO_TO_COUPON, gtc)
                }
            }
    }
}
