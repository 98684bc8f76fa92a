/*
 * Shows a list picked by an EnumSubItemType that newInstance stores in the arguments and onCreate
 * reads back. In the GPS case, onViewCreated shows a progress bar, hides the header and calls
 * checkCurrentLocation. In any other case, it sets the header to the enum's japanese label and
 * builds area rows from ViewModelShop.listAllAreas. That ViewModel is scoped to the activity, so
 * it shares its data with the activity's other fragments. Tapping a row disables its click and
 * replaces frameShopSubAct with a ShopSubSubFragment for that area id; onResume makes the rows
 * clickable again when the user comes back.
 */
package com.belsavia.chutapp.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.belsavia.chutapp.R
import com.belsavia.chutapp.data.ChutShop
import com.belsavia.chutapp.enums.EnumSubItemType
import com.belsavia.chutapp.viewmodel.ViewModelShop
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * This argument key is written by newInstance and read by onCreate.
 */
private const val ENUM_TYPE = "enumtype"

class ShopSubFragment : Fragment() {
    /**
     * Stays null when there are no arguments or the key is missing. A null value leads to the
     * non-GPS branch with no list.
     */
    private var anEnum: EnumSubItemType? = null
    private var locationRequest: LocationRequest? = null
    private var locationCallback: LocationCallback? = null
    private var locationClient: FusedLocationProviderClient? = null

    /**
     * Scoped to the host activity, so this is the same ViewModelShop instance its other fragments
     * get. lazy caches the first result, including null if the fragment was not attached at that
     * moment.
     */
    val viewModel: ViewModelShop? by lazy {
        activity?.let { ViewModelProviders.of(it).get(ViewModelShop::class.java) }
    }

    /**
     * Gives at most one fractional digit with a dot separator: 12.34 gives "12.3" and 3.0 gives
     * "3".
     */
    private val decimalFormat: DecimalFormat by lazy {
        DecimalFormat("#.#", DecimalFormatSymbols(Locale.US))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A null value stays null, while a stored value of another type would throw
            // ClassCastException.
            anEnum = it.getSerializable(ENUM_TYPE) as EnumSubItemType?
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_shop_sub, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //-------------------------------------
        // 現在地を表示する時のみGPS
        //-------------------------------------
        if (EnumSubItemType.GPS == anEnum) {
            // The !! makes a layout without pbShopGps fail here, with a NullPointerException.
            val pbShopGps = requireView().findViewById<ProgressBar>(R.id.pbShopGps)!!
            pbShopGps.visibility = View.VISIBLE
            // GONE removes the header from the layout, so the progress bar takes its place.
            requireView().findViewById<TextView>(R.id.tvShopSubFragHeader)?.let {
                it.visibility = View.GONE
            }
            checkCurrentLocation()
        } else {
            //-------------------------------------
            // 現在地以外なら、Funcから飛んできたリストを表示させる
            //-------------------------------------
            putTogetherCardView()
            // A null anEnum sets null text, which the TextView shows as empty.
            requireView().findViewById<TextView>(R.id.tvShopSubFragHeader).let {
                it.text = anEnum?.japanese
            }
        }
    }

    override fun onResume() {
        super.onResume()

        //------------------------------------------------------------
        // 【重要】【クリック可能】に戻す
        //------------------------------------------------------------
        val shopSubFragLinearLayoutAll =
            requireView().findViewById<LinearLayout>(R.id.linearLayoutShopSubFragment)
        // Row clicks set isClickable to false before navigating. Returning from the back stack
        // resumes this fragment, and this re-enables every row.
        shopSubFragLinearLayoutAll.children.iterator().forEach { it.isClickable = true }
    }// onResume()

    //===============================
    //　リストアイテムを結合させていく
    //===============================
    private fun putTogetherCardView() {

        // FunctionFragmentから飛んできた情報を、ViewModelに格納されたデータを使ってリストを作りたい
        // なので、Enumの性質を使ってViewModelに格納されたデータをそのまま持ってくる
        val list: List<Pair<Int?, String?>> = when (anEnum) {
            // Requires the ViewModel and a non-null listAllAreas value at this point; any other
            // enum value yields an empty list.
            EnumSubItemType.CHIIKI -> viewModel?.listAllAreas?.value!!
            else -> arrayListOf()
        }

        // With data present the rows are built now; otherwise they are built on each listAllAreas
        // emission, including an immediate delivery of any current value.
        if (list.isNotEmpty()) {
            this@ShopSubFragment.makeAreaList(list)
        } else {
            // listAllAreasの値がまだ取得できていない可能性があるので、非同期処理になっている
            viewModel?.listAllAreas?.observe(viewLifecycleOwner, Observer {
                this@ShopSubFragment.makeAreaList(it)
            })
        }
        // リストをつなげてCardViewを形作る部分 おわり
    }//putTogetherCardView

    /**
     * list: List<Pair<Int?, String?>>内のPair<Int?,String?>, Pair<Int?,String?>, Pair<Int?,String?>, Pair<Int?,String?>,...
     * ↑のPairをItemと捉える
     */
    private fun makeAreaList(list: List<Pair<Int?, String?>>) {
        // LinearLayoutのClearが必要
        requireView().findViewById<LinearLayout>(R.id.linearLayoutShopSubFragment).removeAllViews()
        // The container is cleared first, so every call replaces the rows. For
        // [(1,"A"),(null,"B"),(3,"C")], rows A and C are built, and only C, at index 2, hides its
        // divider.
        list.forEachIndexed { i, item ->
            if (item.first != null) {
                // １つアイテムのView作成と、左下の情報格納部分
                val viewShopSub = LayoutInflater.from(
                    (context ?: throw NullPointerException())
                ).inflate(R.layout.adapter_shop_sub_item, null)
                // A null label shows as empty text.
                viewShopSub.findViewById<TextView>(R.id.tvAdapterShopSubItemLeft).text =
                    item.second

                // TODO ここでクリックすると、ふわっと反応させて、画面を遷移させる
                viewShopSub.setOnClickListener {
                    // Disabling the row first keeps repeated taps from stacking several
                    // transactions.
                    it.isClickable = false
                    // If the fragment is detached, the click throws NullPointerException instead
                    // of navigating.
                    activity
                        ?.let { fragmentActivity ->
                            fragmentActivity.supportFragmentManager.beginTransaction()
                                .addToBackStack("")
                                .replace(
                                    R.id.frameShopSubAct,
                                    ShopSubSubFragment.newInstance(item.first!!),
                                )
                                .commit()
                        }
                        ?: throw NullPointerException()
                }

                // 最後のアイテムは区切り線を非表示にする
                if (i == list.size - 1) {
                    // GONE drops the divider's space entirely, unlike the INVISIBLE used for the
                    // last cell in ShopMainFragment.
                    viewShopSub.findViewById<ImageView>(R.id.ivAdapterSubShopDivider).visibility =
                        View.GONE
                }

                // Explicit params are needed because inflating with a null parent discards the
                // item layout's root layout attributes.
                requireView().findViewById<LinearLayout>(R.id.linearLayoutShopSubFragment)
                    .addView(
                        viewShopSub,
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                    )
            }
        }
    }

    /**
     * Called only from the GPS branch of onViewCreated, after the progress bar is shown.
     */
    private fun checkCurrentLocation() {
    }

    private fun getAddress(lat: Double, lng: Double): String {
        return ""
    }

    private fun getDistance(
        startLat: Double,
        startLng: Double,
        endLat: Double?,
        endLng: Double?
    ): Double {
        return 0.0
    }

    private fun convertDistanceFormat(distance: Double): String {
        return ""
    }

    // TODO 現在地をもらって、リストを作っていく
    private fun makeLocationList(list: List<Pair<Double, ChutShop>>) {

    }

    private fun putLocationTogether(lat: Double, lng: Double) {

    }

    companion object {

        /**
         * 1 * 1000 evaluates to 1000, five times FASTEST_INTERVAL.
         */
        const val UPDATE_INTERVAL: Long = 1 * 1000 // 位置情報の更新間隔
        const val FASTEST_INTERVAL: Long = 200 // 最も早い位置情報の更新間隔

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment ShopSubFragment.
         */
        fun newInstance(anEnum: EnumSubItemType?) =
            ShopSubFragment().apply {
                // A null anEnum is stored as is, and onCreate reads it back as null.
                arguments = Bundle().apply {
                    putSerializable(ENUM_TYPE, anEnum)
                }
            }
    }
}
