/*
 * Shows a list of followed shops held in the ViewModel's LiveData, one row per shop with its name
 * and a follow/unfollow icon. setViewModel must be called before the adapter is asked for counts
 * or views. Each holder receives that ViewModel at creation. Tapping the icon checks the stored
 * login flag, fetches a fresh token, and sends an encrypted follow or unfollow request. On success
 * it updates the shop object and the icon, and posts a FollowStatus event on EventBus. Tapping
 * anywhere else on the row opens ShopSubActivity for that shop.
 */
package com.belsavia.chutapp.ui.adapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.belsavia.chutapp.R
import com.belsavia.chutapp.data.FollowStatus
import com.belsavia.chutapp.data.TfFollowShopDetail
import com.belsavia.chutapp.enums.FollowShopType
import com.belsavia.chutapp.eventbus.PromptEnums
import com.belsavia.chutapp.misc.chutSharedPrefs
import com.belsavia.chutapp.misc.encrypt
import com.belsavia.chutapp.misc.getNewToken
import com.belsavia.chutapp.misc.setOnSafeClickListener
import com.belsavia.chutapp.ui.activities.MychutActivity
import com.belsavia.chutapp.ui.activities.ShopSubActivity
import com.belsavia.chutapp.viewmodel.ViewModelShop
import org.greenrobot.eventbus.EventBus

class ShopFollowingAdapter(private val act: FragmentActivity) :

    RecyclerView.Adapter<ShopFollowingAdapter.ShopViewHolder>() {

    /**
     * This is lateinit, so reading it before setViewModel throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: ViewModelShop

    /**
     * Each holder keeps the ViewModel it was built with, so a later setViewModel call does not
     * reach holders that already exist.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShopViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ShopViewHolder(
            inflater.inflate(
                R.layout.adapter_shop_following,
                parent,
                false
            ),
            act,
            viewModel
        )
    }

    override fun getItemCount(): Int {
        // The LiveData value must be non-null whenever the RecyclerView counts items, or the !!
        // throws.
        return viewModel.listFollowShop.value!!.size
    }

    override fun onBindViewHolder(holder: ShopViewHolder, position: Int) {
        // The row binds only when the list value is non-null.
        viewModel.listFollowShop.value?.get(position)?.let { holder.bindData(it, position) }
    }

    fun setViewModel(viewModelShop: ViewModelShop) {
        viewModel = viewModelShop
    }

    class ShopViewHolder(private val view: View, val act: FragmentActivity, val viewModel: ViewModelShop) :

        RecyclerView.ViewHolder(view) {

        /**
         * The listeners are set again on every bind, so a recycled row always acts on the shop it
         * currently shows.
         */
        fun bindData(shop: TfFollowShopDetail, position: Int) {

            view.findViewById<TextView>(R.id.tvAdapterShopFollowingName).apply {
                text = shop.name
            }

            if (shop.followFlg.toInt() == 1) {//check if followed already
                view.findViewById<ImageView>(R.id.ivAdapterShopFollowingButton)
                    .setImageDrawable(view.context.getDrawable(R.drawable.shop_detail_follow_red))
            } else {//if not, display Follow(白) button
                view.findViewById<ImageView>(R.id.ivAdapterShopFollowingButton)
                    .setImageDrawable(view.context.getDrawable(R.drawable.shop_detail_follow_white))
            }

            view.findViewById<ImageView>(R.id.ivAdapterShopFollowingButton).setOnSafeClickListener(View.OnClickListener {
                onButtonFollowClicked(it, shop, position)
            })

            view.setOnClickListener {
                startShopDetailFrag(shop)
            }
        }

        /**
         * A blank id does nothing. The current followFlg picks the branch. Both branches need
         * login and a new token, and both change the state only after the ViewModel call succeeds.
         */
        private fun onButtonFollowClicked(view: View, shop: TfFollowShopDetail, position: Int) {
            if (shop.id.isNotBlank()) {
                if(shop.followFlg == FollowShopType.FOLLOW_SHOP.string) {
                    checkLogin {
                            act.getNewToken({
                                // The same format string serves both follow and unfollow. The
                                // token comes from the getNewToken callback. A non-numeric id
                                // turns into null through toIntOrNull before formatting.
                                val paramJson =
                                    act.getString(
                                        R.string.follow_unFollow,
                                        it,
                                        shop.id.toIntOrNull()
                                    )

                                val params =
                                    encrypt(paramJson)

                                // The UI work is wrapped in runOnUiThread so it happens on the
                                // main thread, whatever thread this callback runs on.
                                viewModel.unFollowShopWithIds(params) {
                                    act.runOnUiThread {
                                        // This changes the list's own element, so a later bind of
                                        // this row shows the new state without reloading the list.
                                        shop.followFlg =
                                            FollowShopType.UN_FOLLOW_SHOP.string

                                        // Here, view is the clicked icon itself, and findViewById
                                        // also matches the view's own id, so this call returns
                                        // that same ImageView.
                                        view.findViewById<ImageView>(R.id.ivAdapterShopFollowingButton)
                                            .setImageResource(R.drawable.shop_detail_follow_white)

                                        // Subscribers get apparelShopId, not the id that was sent
                                        // in the request.
                                        EventBus.getDefault().post(
                                            FollowStatus(
                                                PromptEnums.UPDATE_FOLLOWING_STATUS,
                                                FollowShopType.UN_FOLLOW_SHOP,
                                                shop.apparelShopId
                                            )
                                        )
                                    }
                                }
                            },true)
                        }
                }
                else{//follow button for shop has not followed
                    // This mirrors the unfollow branch: it calls followShopWithIds, sets
                    // FOLLOW_SHOP, and shows the red icon.
                    checkLogin {
                            act.getNewToken({
                                val paramJson =
                                    act.getString(
                                        R.string.follow_unFollow,
                                        it,
                                        shop.id.toIntOrNull()
                                    )

                                val params =
                                    encrypt(paramJson)

                                viewModel.followShopWithIds(params) {
                                    act.runOnUiThread {
                                        shop.followFlg =
                                            FollowShopType.FOLLOW_SHOP.string

                                        view.findViewById<ImageView>(R.id.ivAdapterShopFollowingButton)
                                            .setImageResource(R.drawable.shop_detail_follow_red)

                                        EventBus.getDefault().post(
                                            FollowStatus(
                                                PromptEnums.UPDATE_FOLLOWING_STATUS,
                                                FollowShopType.FOLLOW_SHOP,
                                                shop.apparelShopId
                                            )
                                        )
                                    }
                                }
                            },true)
                        }
                }


            }

        }

        /**
         * The detail screen receives apparelShopId under "enumextra", along with the shop id and
         * its reservation value.
         */
        private fun startShopDetailFrag(shop: TfFollowShopDetail) {
            act.startActivity(
                Intent(act.applicationContext, ShopSubActivity::class.java)
                    .putExtra("enumextra", shop.apparelShopId)
                    .putExtra("EXTRA_ID", shop.id)
                    .putExtra("EXTRA_RESERVATION",shop.reservation)
            )
        }

        /**
         * The login check reads "isLoggedIn" from the app's shared preferences and treats a
         * missing value as false. When the user is not logged in, it opens MychutActivity and
         * drops the tapped action, so the user must tap again after logging in.
         */
        private fun checkLogin(loggedInCallback: () -> Unit) {
            //check stored login state
            if(!act.chutSharedPrefs().getBoolean("isLoggedIn",false)) {
                act.startActivity(
                    Intent(act.applicationContext, MychutActivity::class.java)
                        .putExtra("viaBadge", 1)
                        .putExtra("extra_from_screen", "shopFollowing")
                )
            }
            else{
                loggedInCallback()
            }
        }
    }

}
