/*
 * Shows the shops of one area as a vertical list of rows, taking the area code from the fragment
 * arguments and the area name and shops from a shared ViewModelShop. onViewCreated sets the header
 * and then builds the rows. If the shops are already loaded, it builds them at once; otherwise it
 * observes the shop LiveData until this area's shops arrive. Tapping a row disables it, stores the
 * shop id in UtilityObj.followShopCache and adds a ShopDetailsFragment on the back stack. Rows
 * become clickable again on resume and on every back-stack change, through a listener registered
 * in onViewCreated and removed in onDestroyView.
 */
package com.belsavia.chutapp.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.belsavia.chutapp.R
import com.belsavia.chutapp.data.ChutShop
import com.belsavia.chutapp.misc.UtilityObj
import com.belsavia.chutapp.viewmodel.ViewModelShop

/**
 * Bundle key under which newInstance stores the area code and onCreate reads it back.
 */
private const val AREA_CODE = "numbersForShops"

class ShopSubSubFragment : Fragment() {
    /**
     * Stays null when the fragment was created without arguments.
     */
    private var areaCode: Int? = null
    /**
     * Obtained from the activity, so all fragments of that activity share the same area and shop
     * lists; the fragment must be attached when this is first read.
     */
    val viewModel: ViewModelShop by lazy {
        ViewModelProviders.of(activity!!).get(ViewModelShop::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { areaCode = it.getInt(AREA_CODE) }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_shop_sub, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.supportFragmentManager?.addOnBackStackChangedListener(listener)
        val tv = requireView().findViewById<TextView>(R.id.tvShopSubFragHeader)
        val pair: Pair<Int?, String?> =
            viewModel.listAllAreas.value!!.first {
                it.first == areaCode
            }
        tv.text = pair.second
        // Shops not loaded yet: wait for them and build the list once they arrive
        if (viewModel.listShopsByArea.value?.isEmpty()!!) viewModel.listShopsByArea.observe(
            viewLifecycleOwner,
            Observer { shopsByArea: List<Pair<Int?, List<ChutShop>>> ->
                val chutShops = shopsByArea.find { it.first == areaCode }?.second ?: return@Observer
                // Rows are ordered by displayLevel ascending, so levels 3, 1, 2 come out as 1, 2,
                // 3.
                val sorted = chutShops.sortedBy { shop: ChutShop -> shop.displayLevel }
                makeShopList(sorted)
            })
        else {
            val chutShops = viewModel.listShopsByArea.value!!.find {
                it.first == areaCode
            }!!.second
            val sorted = chutShops.sortedBy { shop: ChutShop -> shop.displayLevel }
            makeShopList(sorted)
        }
    }

    /**
     * Re-enables every row after the back stack changes, such as when the details fragment is
     * popped, so a row disabled on tap works again.
     */
    private val listener = FragmentManager.OnBackStackChangedListener {
        val linearLayout: LinearLayout? =
            requireView().findViewById(R.id.linearLayoutShopSubFragment)
        linearLayout?.children?.forEach { it.isClickable = true }
    }

    override fun onResume() {
        super.onResume()
        val linearLayout: LinearLayout =
            requireView().findViewById(R.id.linearLayoutShopSubFragment)
        linearLayout.children.forEach { it.isClickable = true }
    }

    override fun onDestroyView() {
        activity?.supportFragmentManager?.removeOnBackStackChangedListener(listener)
        super.onDestroyView()
    }

    private fun makeShopList(list: List<ChutShop>) {
        val llv = requireView().findViewById<LinearLayout>(R.id.linearLayoutShopSubFragment)
        // Clears earlier rows so that a repeated observer callback does not append the list twice.
        llv.removeAllViews()
        for (i in 0 until list.size) {
            val shop = list[i]
            val view = LayoutInflater.from(context!!)
                .inflate(R.layout.adapter_shop_sub_item, null)
            val tvName = view.findViewById<TextView>(R.id.tvAdapterShopSubItemLeft)
            tvName.text = shop.name
            view.setOnClickListener {
                // Disabling the row keeps a quick second tap from adding another details fragment.
                it.isClickable = false
                UtilityObj.followShopCache.apparelShopId = shop.id
                val trans =
                    activity!!.supportFragmentManager.beginTransaction().addToBackStack("")
                trans.add(
                    R.id.frameShopSubAct, ShopDetailsFragment.newInstance(
                        shop.name,
                        Pair(shop.latitude!!, shop.longitude!!)
                    )
                ).commit()
            }
            // Only the last row hides its divider; with three shops that is index 2.
            if (i == list.size - 1) view.findViewById<ImageView>(R.id.ivAdapterSubShopDivider).visibility =
                View.GONE
            llv.addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param areaCode Get the Area Code.
         * @return A new instance of fragment ShopSubSubFragment.
         */
        @JvmStatic
        fun newInstance(areaCode: Int) =
            ShopSubSubFragment().apply {
                arguments = Bundle().apply { putInt(AREA_CODE, areaCode) }
            }
    }
}
