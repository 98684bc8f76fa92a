/*
 * Shows one shop's details: an embedded Google Map with a marker, the shop's image, name, zip
 * code, address, phone and hours, and icons for calling, opening a map and reserving. Arguments
 * written by newInstance are read in onCreate. onCreateView builds the MapView, and the fragment
 * passes its own lifecycle calls on to it. onViewCreated finds the shop by name in the
 * activity-scoped ViewModelShop and wires the icons, each of which adds a PromptFragment over
 * frameOver. PromptEnums events from the default EventBus are handled in doTheThingWithThePrompts,
 * which acts only while the fragment is resumed.
 */
package com.belsavia.chutapp.ui.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.belsavia.chutapp.R
import com.belsavia.chutapp.data.ChutShop
import com.belsavia.chutapp.eventbus.PromptEnums
import com.belsavia.chutapp.misc.chutSharedPrefs
import com.belsavia.chutapp.misc.UtilityObj
import com.belsavia.chutapp.ui.activities.MychutActivity
import com.belsavia.chutapp.viewmodel.ViewModelShop
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.squareup.picasso.Picasso
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ShopDetailsFragment : Fragment() {

    /**
     * Shop name from the arguments; it is the map marker title and the key that picks the shop out
     * of listAllShops in onViewCreated.
     */
    private var kanjiName: String? = null
    /**
     * First is the latitude and second the longitude, as the LatLng in onMapReady uses them; only
     * the embedded map reads this, while the map intents use shop.latitude and shop.longitude.
     */
    private var coord: Pair<Double, Double>? = null
    /**
     * Starts from the arguments and is replaced by the followed-shop entry's id when the follow
     * list contains this shop; checkLogin caches it before sending the user to log in.
     */
    private var idShop: String? = null
    /**
     * Decides whether the reservation icon is active (see reservationShop) and is what MAKE_A_REZ
     * hands to SimpleWebViewFragment; the follow list observer can overwrite it.
     */
    private var reservation: String? = null
    private lateinit var mv: MapView
    private lateinit var gMap: GoogleMap
    /**
     * True only between onResume and onPause, so a stopped or covered instance that is still
     * registered on EventBus ignores prompt results.
     */
    private var isUserVisible: Boolean = false
    /**
     * The activity's support fragment manager, set in onViewCreated; every prompt and the
     * reservation web view go through it.
     */
    private lateinit var fm: FragmentManager
    /**
     * Cancel label, read once in onViewCreated and reused by the map and reservation prompts.
     */
    private lateinit var cancel: String
    private lateinit var shop: ChutShop
    private lateinit var viewModel: ViewModelShop
    /**
     * Prompts are added on top of frameOver, while the reservation web view replaces the content
     * of frameIn.
     */
    val frameOver = R.id.frameShopSubOverNavi
    val frameIn = R.id.frameShopSubAct

    /**
     * The keys must match those written by newInstance exactly, including the spelling
     * "RESEVATION".
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {

            kanjiName = it.getString("shopName")
            @Suppress("UNCHECKED_CAST")
            coord = it.getSerializable("coordinates") as Pair<Double, Double>
            idShop = it.getString("ID_SHOP")
            reservation = it.getString("RESEVATION")
        }
    }

    /**
     * mv is assigned in onCreateView, which runs before onStart. The isRegistered guard is needed
     * because EventBus throws when one subscriber registers twice. Unregistering happens only in
     * onDestroy, so the fragment keeps getting events while stopped.
     */
    override fun onStart() {
        super.onStart()
        mv.onStart()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Marks the fragment as able to act on prompt results until the next onPause.
     */
    override fun onResume() {
        super.onResume()
        mv.onResume()
        isUserVisible = true
    }

    override fun onPause() {
        super.onPause()
        mv.onPause()
        isUserVisible = false
    }

    override fun onStop() {
        super.onStop()
        mv.onStop()
    }

    /**
     * The MapView belongs to the view hierarchy, so it is destroyed here; the next onCreateView
     * creates a fresh one.
     */
    override fun onDestroyView() {
        mv.onDestroy()
        super.onDestroyView()
    }

    /**
     * Paired with the registration in onStart; a fragment that starts again after being stopped is
     * still registered, and the guard there skips a second registration.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_shop_details, container, false)

        mv = view.findViewById(R.id.mapViewShopDetails)

        // The MapView needs onCreate before any other call to it, and it receives the saved state
        // so it can restore its camera.
        mv.onCreate(savedInstanceState);

        mv.onResume();
        // The catch is for Error rather than Exception, so initialization failures are printed and
        // the view is still returned.
        try {
            MapsInitializer.initialize(activity!!.applicationContext)
        } catch (e: Error) {
            e.printStackTrace()
        }

        // Gets to GoogleMap from the MapView and does initialization stuff
        mv.getMapAsync(object : OnMapReadyCallback {
            // Runs asynchronously once the map is loaded; gMap is assigned only here. The camera
            // centres on the marker at zoom level 15.
            override fun onMapReady(map: GoogleMap?) {
                gMap = map!!
                val coordin = LatLng(coord!!.first, coord!!.second)
                // Add a marker at the shop & move the camera
                gMap.addMarker(
                    MarkerOptions().position(coordin).title(
                        kanjiName
                    )
                )

                gMap.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        coordin, 15f
                    )
                )

            }
        })

        return view

    }

    /**
     * Assigns fm and cancel before any click listener that uses them can run, then fills the views
     * from the shop found in the ViewModel.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fm = activity!!.supportFragmentManager
        cancel = getString(R.string.cancel_msg)
        val myView = requireView()
        val ivShopDetailTransparent =
            myView.findViewById<ImageView>(R.id.ivShopDetailTransparent)

        // The transparent image lies over the map. On each touch it asks the parent not to
        // intercept, so drags pan the map instead of scrolling the parent. Returning false leaves
        // the event unconsumed, so it can reach the map.
        ivShopDetailTransparent.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                //     1.  ev?.action is ACTION_DOWN | 0
                //     2.  ev?.action is ACTION_HOVER_ENTER | 9
                //     3.  ev?.action is ACTION_MOVE | 2
                //     4.  ev?.action is ACTION_HOVER_MOVE | 7
                //     5.  ev?.action is ACTION_UP | 1
                //     6.  ev?.action is ACTION_HOVER_EXIT | 10
                //     7.  event?.action is ACTION_BUTTON_PRESS | 11
                if (v != null && v.id == R.id.ivShopDetailTransparent) {

                    v.parent.requestDisallowInterceptTouchEvent(true)

                    if (event?.action == MotionEvent.ACTION_UP) {
                        v.parent.requestDisallowInterceptTouchEvent(true)
                    }


                }
                return false

            }
        })

        // Scoped to the activity, so it shares listAllShops with other fragments. The list must
        // already be loaded, and first throws NoSuchElementException when no shop's name equals
        // kanjiName.
        viewModel = ViewModelProviders.of(activity!!)[ViewModelShop::class.java]
        val shopList = viewModel.listAllShops.value!!

        shop = shopList.first { it.name == kanjiName }

        // A follow list without this shop keeps the id and reservation from the arguments.
        viewModel.listFollowShop.observe(viewLifecycleOwner, Observer {
            // For a null or empty list, idShop and reservation keep their earlier values, and
            // reservationShop still runs on every emission.
            if (!it.isNullOrEmpty()) {
                it.firstOrNull { followShops ->
                    followShops.apparelShopId == shop.id
                }?.let { followedShop ->
                    idShop = followedShop.id
                    reservation = followedShop.reservation
                }
            }
            reservationShop(reservation)

        })

        // A blank URL skips Picasso and leaves the ImageView as the layout defines it.
        if (shop.imageUrl.isNotBlank()) {
            Picasso.get()
                .load(shop.imageUrl)
                .into(myView.findViewById<ImageView>(R.id.ivShopDetailsLeft))
        }
        myView.findViewById<TextView>(R.id.tvShopDetailsShopName).text = shop.name

        // The zip code is prefixed with the postal mark, and the two address parts are joined with
        // no separator.
        myView.findViewById<TextView>(R.id.tvShopDetailZipCode).text = "〒" + "%s".format(shop.zipcode)

        myView.findViewById<TextView>(R.id.tvShopDetailAddress).text = "%s".format(shop.address1) + "%s".format(
            shop.address2
        )

        myView.findViewById<TextView>(R.id.tvShopDetailTelephone).text = shop.tel

        myView.findViewById<TextView>(R.id.tvShopDetailOpenHours1).text = shop.openHours

        // With a non-blank number the icon opens a CALL_A_SHOP prompt whose message is the number
        // itself; otherwise the icon turns grey and gets no listener.
        if (shop.tel.isNotBlank()) {
            myView.findViewById<ImageView>(R.id.ivShopDetailTelephone)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        fm.beginTransaction().addToBackStack("").add(
                            frameOver,
                            PromptFragment.newInstance(
                                true,
                                shop.tel,
                                getString(
                                    R.string.shop_call
                                ),
                                getString(R.string.cancel_msg),
                                PromptEnums.CALL_A_SHOP,
                                null
                            )
                        ).commit()
                    }
                })
        } else {
            myView.findViewById<ImageView>(R.id.ivShopDetailTelephone).setImageDrawable(
                activity!!.getDrawable(
                    R.drawable.shop_phone_grey_icon
                )
            )
        }

        // Create the Intent from the shop's coordinates.

        val gmmIntentUri = Uri.parse(
            "geo:${shop.latitude}" + "," + "${shop.longitude}"
        )
        // Browser fallback when no map app is available.
        val browserMapUri =
            Uri.parse(
                "https://www.google.com/maps/@${shop.latitude}" + "," + "${shop.longitude}" + ",18.0z"
            )
        val mapIntent = Intent(Intent.ACTION_VIEW, browserMapUri)

        val mapIntentForSure = Intent(Intent.ACTION_VIEW, gmmIntentUri)

        // Packages for finding the right option
        if (mapIntentForSure.resolveActivity(activity!!.packageManager) != null) {
            // A map app that handles the geo URI is preferred (OPEN_A_MAP). Without one, a handler
            // for the web URI gives OPEN_A_BROWSER_MAP. With neither, the icon turns grey and gets
            // no listener. This is checked once, when the view is created.
            myView.findViewById<ImageView>(R.id.ivShopDetailMap)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        fm.beginTransaction().addToBackStack("").add(
                            frameOver,
                            PromptFragment.newInstance(
                                true,
                                getString(
                                    R.string.shop_will_you_open_map_app
                                ),
                                getString(
                                    R.string.shop_open_map
                                ),
                                cancel,
                                PromptEnums.OPEN_A_MAP,
                                null
                            )
                        ).commit()
                    }
                })
        } else {
            // Fall back to the browser map when no map app can handle the geo URI.
            if (mapIntent.resolveActivity(activity!!.packageManager) != null) {
                myView.findViewById<ImageView>(R.id.ivShopDetailMap)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {

                            fm.beginTransaction().addToBackStack("").add(
                                frameOver,
                                PromptFragment.newInstance(
                                    true,
                                    getString(
                                        R.string.shop_will_you_open_map_browser
                                    ),
                                    getString(
                                        R.string.shop_open_map
                                    ),
                                    cancel,
                                    PromptEnums.OPEN_A_BROWSER_MAP,
                                    null
                                )
                            ).commit()
                        }
                    })
            } else {
                myView.findViewById<ImageView>(R.id.ivShopDetailMap).setImageDrawable(
                    activity!!.getDrawable(
                        R.drawable.shop_map_grey_icon
                    )
                )
            }
        }

    }

    /**
     * Makes the reservation icon active with a MAKE_A_REZ prompt when a reservation is present, or
     * greys it out otherwise; the drawable is set on every call.
     */
    private fun reservationShop(rezInput: String?) {
        rezInput.let { rez ->
            var resourceId: Int
            // The literal string "null" counts as absent, just like null and "", so "null" gives a
            // grey icon and "x" an active one.
            val flag = rez.isNullOrEmpty() || rez == "null"

            // Enable or disable clickable
            requireView().findViewById<ImageView>(R.id.ivShopDetailReservation).isClickable = !flag
            resourceId = if (!flag) {
                //clickable
                requireView().findViewById<ImageView>(R.id.ivShopDetailReservation)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            fm.beginTransaction().addToBackStack("").add(
                                frameOver,
                                PromptFragment.newInstance(
                                    true,
                                    getString(
                                        R.string.shop_will_you_make_reservation
                                    ),
                                    getString(
                                        R.string.shop_make_a_reservation
                                    ),
                                    cancel,
                                    PromptEnums.MAKE_A_REZ,
                                    null
                                )
                            ).commit()
                        }
                    })
                R.drawable.shop_reservation_icon
            } else {
                // Grey out
                R.drawable.shop_reservation_grey_icon
            }

            requireView().findViewById<ImageView>(R.id.ivShopDetailReservation)
                .setImageDrawable(activity!!.getDrawable(resourceId))
        }
    }

    /**
     * When the isLoggedIn preference is false or missing, it stores idShop and reservation in
     * UtilityObj.followShopCache and opens MychutActivity with viaBadge=1 and
     * extra_from_screen="shopDetails"; funcCall does not run in that case. When it is true,
     * funcCall runs right away.
     */
    private fun checkLogin(funcCall: () -> Unit) {
        val prefs = getActivity()?.let {
            chutSharedPrefs(
                it
            )
        }
        // Requires an attached activity.
        val isLoggedIn = prefs!!.getBoolean("isLoggedIn", false)
        if (!isLoggedIn) {
            // Let's login first user
            UtilityObj.followShopCache.id = idShop
            UtilityObj.followShopCache.reservation = reservation

            val intent = Intent(getActivity()?.applicationContext, MychutActivity::class.java)
            intent.putExtra("viaBadge", 1)
            intent.putExtra("extra_from_screen", "shopDetails")
            getActivity()?.startActivity(intent)

        } else funcCall()
        return
    }

    /**
     * Delivered on the main thread, so it can start activities and fragment transactions directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun doTheThingWithThePrompts(result: PromptEnums) {
        if (!isUserVisible) return
        when (result) {

            PromptEnums.CALL_A_SHOP -> {
                // Dashes are removed, so a tel of "03-1234-5678" becomes "tel:0312345678".
                // ACTION_DIAL only opens the dialer, and it starts only if some app can handle it.
                val newPhone = "tel:${shop.tel}".replace("-", "")
                val phoneIntent =
                    Intent(
                        Intent.ACTION_DIAL, Uri.parse(
                            newPhone
                        )
                    )

                val canCall = phoneIntent.resolveActivity(activity!!.packageManager) != null
                if (canCall) {
                    startActivity(phoneIntent)
                }
            }

            PromptEnums.OPEN_A_MAP -> {

                val mapIntent = Intent(Intent.ACTION_VIEW)
                // For latitude 35.0, longitude 139.0 and name "Shop", locString is
                // "35.0,139.0(Shop)". Uri.encode turns the comma into %2C and leaves the
                // parentheses, giving "geo:35.0,139.0?q=35.0%2C139.0(Shop)", which labels the
                // point with the name.
                val locString = "${shop.latitude}${","}${shop.longitude}${"("}${shop.name}${")"}"
                val encodedLocation = Uri.encode(locString)
                mapIntent.data =
                    Uri.parse(
                        "geo:${shop.latitude}${","}${shop.longitude}${"?q="}${encodedLocation}"
                    )
                if (mapIntent.resolveActivity(activity!!.packageManager) != null) {
                    startActivity(mapIntent)
                }

            }
            // No resolveActivity check here; this prompt is offered only when a handler for this
            // URI was found in onViewCreated.
            PromptEnums.OPEN_A_BROWSER_MAP -> {
                val browserMapUri =
                    Uri.parse(
                        "https://www.google.com/maps/@${shop.latitude}" + "," + "${shop.longitude}" + ",18.0z"
                    )
                val mapIntent = Intent(Intent.ACTION_VIEW, browserMapUri)
                startActivity(mapIntent)
            }
            PromptEnums.MAKE_A_REZ -> {
                // Replaces the content frame and adds to the back stack, so Back returns to the
                // shop details. MAKE_A_REZ is only offered after reservationShop saw a non-empty
                // reservation.
                val transaction = fm.beginTransaction().addToBackStack("simpleWebview")
                // Reads reservation as it is when the event arrives, which may be the value the
                // follow list observer wrote.
                transaction.replace(
                    frameIn, SimpleWebViewFragment.newInstance(
                        reservation!!
                    )
                ).commit()
            }
        }
    }

    // Builds the reservation URL for a known shop name, tagged with the campaign name.
    private fun generateRezUrl(englishName: String, kanjiName: String): String? {
        // The campaign parameter is the raw englishName with no encoding. For example, "abc"
        // yields the suffix "&utm_source=app_a&utm_medium=shop_detail&utm_campaign=abc". A name
        // not in the list returns null.
        val utmParams = "&utm_source=app_a&utm_medium=shop_detail&utm_campaign=" + englishName
        val url = when (kanjiName) {
            "イオンモール岡山店" ->
                "https://reserva.be/example-shop/reserve?mode=service_staff&search_evt_no=4ceJwzMrEwNAIAAwsBAg" + utmParams
            "ラシック福岡天神店" ->
                "https://reserva.be/example-shop/reserve?mode=service_staff&search_evt_no=70eJwzMrEwNAYAAwwBAw" + utmParams
            "グランツリー武蔵小杉店" ->
                "https://reserva.be/example-shop/reserve?mode=service_staff&search_evt_no=3beJwzMjEzMwUAAxIBCA" + utmParams
            "ルミネ北千住店" ->
                "https://reserva.be/example-shop/reserve?mode=service_staff&search_evt_no=71eJwzMjEzsAQAAwoBBg" + utmParams
            "マロニエゲート銀座店" ->
                "https://reserva.be/example-shop/reserve?mode=service_staff&search_evt_no=19eJwzMjEzNQEAAw8BBg" + utmParams
            "なんばパークス店" ->
                "https://reserva.be/example-shop/reserve?mode=service_staff&search_evt_no=3aeJwzMrEwNAQAAwoBAQ" + utmParams
            "博多マルイ店" ->
                "https://reserva.be/example-shop/reserve?mode=service_staff&search_evt_no=e0eJwzMrEwNAEAAw0BBA" + utmParams
            "錦糸町テルミナ店" ->
                "https://reserva.be/example-shop/reserve?mode=service_staff&search_evt_no=43eJwzMjEzNQUAAxABBw" + utmParams
            else -> null
        }
        return url

    }

    /**
     * newInstance is the way to create this fragment with the arguments that onCreate reads.
     */
    companion object {
        @JvmStatic
        fun newInstance(shopName: String, coord: Pair<Double, Double>, idShop: String? = null, reservation: String? = null) =
            ShopDetailsFragment().apply {
                // The id and reservation go in through putSerializable, and onCreate reads them
                // back with getString under the same keys. Both may be null.
                arguments = Bundle().apply {
                    putString("shopName", shopName)
                    putSerializable("coordinates", coord)
                    putSerializable("ID_SHOP", idShop)
                    putSerializable("RESEVATION", reservation)
                }
            }
        /**
         * The tag value matches the "shopDetails" extra that checkLogin sends to MychutActivity.
         */
        const val TAG = "shopDetails"


    }

}
