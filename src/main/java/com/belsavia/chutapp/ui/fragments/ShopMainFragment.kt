/*
 * Builds the shop top screen. Four cards navigate elsewhere: three replace the host activity's
 * R.id.frameShopAct content through back-stacked fragment transactions, and the area card starts
 * ShopSubActivity. Below the cards, a LinearLayout is filled with one inflated cell per shop from
 * the host ShopActivity's shopViewModel.listAllShops LiveData. Each cell opens that shop through
 * ShopSubActivity.start. The observer is tied to the view lifecycle, so the list is rebuilt from
 * LiveData each time the view is recreated.
 */
package com.belsavia.chutapp.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.belsavia.chutapp.R
import com.belsavia.chutapp.enums.EnumSubItemType
import com.belsavia.chutapp.misc.setOnSafeClickListener
import com.belsavia.chutapp.ui.activities.ShopActivity
import com.belsavia.chutapp.ui.activities.ShopSubActivity

/**
 * Shop top screen. The two reservation cards open web pages inside the host's R.id.frameShopAct,
 * the following card opens the followed shops there, the area card the areas in ShopSubActivity,
 * and the shop list is filled from the host ShopActivity's shopViewModel.
 */
class ShopMainFragment : Fragment() {

    /**
     * Inflates with attachToRoot false, because the fragment manager attaches the returned view to
     * the container itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_shop_main, container, false)
    }

    /**
     * Every view lookup uses requireView(), which is valid here because the view returned by
     * onCreateView already exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //---------------------------------------------------------
        // 【来店予約】
        //---------------------------------------------------------
        val linearLayoutReservation = requireView().findViewById<CardView>(R.id.storeReservationCardView)
        // Replacing rather than adding, together with addToBackStack, means pressing back pops the
        // web page and restores this fragment in frameShopAct.
        linearLayoutReservation.setOnSafeClickListener(View.OnClickListener {
            // If the fragment is already detached when the click arrives, activity is null and the
            // click does nothing.
            activity?.let {
                val fManager = it.supportFragmentManager
                fManager.beginTransaction()
                    .addToBackStack("")
                    .replace(
                        R.id.frameShopAct, SimpleWebViewFragment.newInstance(
                            it.getString(R.string.url_shop_reservation_list)
                        )
                    )
                    .commit()
            }
        })

        //---------------------------------------------------------
        // 【オンライン予約】
        //---------------------------------------------------------
        val linearLayoutOnlineReservation =
            requireView().findViewById<CardView>(R.id.onlineReservationCardView)
        // Same transaction pattern as the reservation card; only the URL string resource passed to
        // SimpleWebViewFragment differs.
        linearLayoutOnlineReservation.setOnSafeClickListener(View.OnClickListener {
            activity?.let {
                val fManager = it.supportFragmentManager
                fManager.beginTransaction()
                    .addToBackStack("")
                    .replace(
                        R.id.frameShopAct, SimpleWebViewFragment.newInstance(
                            it.getString(R.string.url_online_reservation_list)
                        )
                    )
                    .commit()
            }
        })

        //---------------------------------------------------------
        // 【フォロー中の店舗】
        //---------------------------------------------------------
        val followingCardView = requireView().findViewById<CardView>(R.id.shopFollowingCardView)
        // Shows the followed shops in the same frame, also on the back stack.
        followingCardView.setOnSafeClickListener(View.OnClickListener {
            activity?.let {
                it.supportFragmentManager.beginTransaction()
                    .addToBackStack("")
                    .replace(R.id.frameShopAct, ShopFollowingFragment.newInstance())
                    .commit()
            }
        })

        //---------------------------------------------------------
        // 【地域から探す】
        //---------------------------------------------------------
        val areaCardView = requireView().findViewById<CardView>(R.id.shopAreaCardView)
        // Starts a separate activity instead of a fragment transaction, passing CHIIKI so that
        // ShopSubActivity knows which list to show.
        areaCardView.setOnSafeClickListener(View.OnClickListener {
            activity?.let {
                it.startActivity(Intent(it, ShopSubActivity::class.java)
                    .putExtra(ShopSubActivity.EXTRA_ENUM, EnumSubItemType.CHIIKI))
            }
        })

        //---------------------------------------------------------
        // 【店舗一覧】
        // TODO【店舗一覧】のTextViewじゃなくて、LinearLayoutにしてLayoutって自体の幅を大きくしたほうがいい
        //---------------------------------------------------------
        val linearLayoutShopList = requireView().findViewById<LinearLayout>(R.id.shopListLinearLayout)
        // Clears any cells from the layout before the observer below appends new ones.
        linearLayoutShopList.removeAllViews()
        // The safe cast yields null when the host is not a ShopActivity; in that case no observer
        // is registered and the list stays empty.
        val shopViewmodel = (activity as? ShopActivity)?.shopViewModel

        // Observing with viewLifecycleOwner stops delivery when the view is destroyed. If
        // listAllShops already holds a value, LiveData delivers it as soon as the view is started.
        shopViewmodel?.let {
            // 店舗の一覧表示
            it.listAllShops.observe(viewLifecycleOwner, Observer {
                // it.forEachを使わずに、番号をつけて区別する
                it.forEachIndexed { i, shop ->
                    val cell = LayoutInflater.from(requireContext()).inflate(
                        R.layout.shop_list_cell,
                        null
                    )

                    // 店舗名称の文字出し
                    val name = cell.findViewById<TextView>(R.id.shopName)!!
                    // The cell is inflated with a null parent, so it takes the LinearLayout's
                    // default layout params when added.
                    name.text = shop.name

                    //タップしたとき、その店舗のトップページに飛ぶようにする
                    cell.setOnClickListener {
                        // The shop captured for this index is passed on, so each cell opens its
                        // own shop.
                        activity?.let {
                            ShopSubActivity.start(it, shop)
                        }
                    }//setOnClickListener {

                    // 区切り線の表示・非表示
                    val dividerLine = cell.findViewById<ImageView>(R.id.dividerLine)
                    // For 3 shops, indexes 0 and 1 show the divider and index 2 hides it.
                    // INVISIBLE keeps the divider's space, so every cell has the same height.
                    dividerLine.visibility =
                        if (i < it.size - 1) View.VISIBLE else View.INVISIBLE

                    // LinearLayoutに今のビュー（＝１店舗の表示、店舗名称＋区切り線）を貼り付けでいく
                    linearLayoutShopList.addView(cell)
                }
            })
        }
    }//onViewCreated

    /**
     * Holds the factory used to create the fragment.
     */
    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment ShopMainFragment.
         */
        fun newInstance() =
            ShopMainFragment().apply {
                // The bundle is empty; this fragment reads no arguments.
                arguments = bundleOf()
            }
    }
}
