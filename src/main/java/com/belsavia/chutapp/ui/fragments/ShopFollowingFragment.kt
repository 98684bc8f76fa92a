/*
 * Shows the shops the user follows in a RecyclerView fed by ViewModelShop, which loads the list in
 * onCreate either without a token or with an encrypted token from getNewToken, depending on the
 * stored login flag. When opened from MychutActivity, it also reloads whenever the activity-scoped
 * ViewModelMyChut emits a session token, and it swaps the toolbar logo on view creation and
 * destruction. EventBus events, registered in onStart and unregistered in onDestroy, hide the
 * progress bar and patch a shop's follow flag in place. The back arrow is shown and the hamburger
 * hidden while the view exists, and both are restored in onDestroyView.
 */
package com.belsavia.chutapp.ui.fragments

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belsavia.chutapp.R
import com.belsavia.chutapp.data.FollowStatus
import com.belsavia.chutapp.data.TfFollowShopDetail
import com.belsavia.chutapp.eventbus.PromptEnums
import com.belsavia.chutapp.misc.chutSharedPrefs
import com.belsavia.chutapp.misc.encrypt
import com.belsavia.chutapp.misc.getBackArrow
import com.belsavia.chutapp.misc.getHamburger
import com.belsavia.chutapp.misc.getNewToken
import com.belsavia.chutapp.misc.getToolbarTitle
import com.belsavia.chutapp.ui.adapters.ShopFollowingAdapter
import com.belsavia.chutapp.viewmodel.GenericViewModelFactory
import com.belsavia.chutapp.viewmodel.ViewModelMyChut
import com.belsavia.chutapp.viewmodel.ViewModelShop
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Delay after which onResume hides the progress bar even if no HIDE_SOME_VIEW event has arrived.
 */
private const val TIME_OUT = 10000L // milliseconds

/**
 * Followしている店舗一覧画面
 */

class ShopFollowingFragment : Fragment() {
    private lateinit var adapter: ShopFollowingAdapter
    private lateinit var viewModelMyChut: ViewModelMyChut
    private var containerId: Int? = null
    private var burger: ImageView? = null
    private var backArrow: ImageView? = null
    private var isBackArrowVisible: Boolean? = null
    /**
     * Cleared after the first onResume so initialListString keeps the first snapshot and later
     * resumes do not overwrite it.
     */
    private var isUpdateInitialString = true
    /**
     * Followed shop ids sorted with nulls first, then natural order, and joined with ", ", so the
     * same ids in any order give the same string.
     */
    private var initialListString: String? = null
    private var currentListString: String? = null
    private val viewModel: ViewModelShop by lazy {
        ViewModelProviders.of(this, GenericViewModelFactory { ViewModelShop() })
            .get(ViewModelShop::class.java)
    }

    companion object {
        const val TAG = "shopFollowing"
        private const val EXTRA_FROM_SCREEN = "extra_from_screen"

        fun newInstance(): ShopFollowingFragment = ShopFollowingFragment()

        /**
         * Only the value "MychutActivity" changes behaviour: it sets the toolbar logo, subscribes
         * to the session token and restores the logo on destroy.
         */
        fun newInstance(from: String): ShopFollowingFragment {
            val f = ShopFollowingFragment()
            val b = Bundle()
            b.putString(EXTRA_FROM_SCREEN, from)
            f.arguments = b
            return f
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val isLoggedIn = activity
            ?.let { chutSharedPrefs(it) }
            ?.getBoolean("isLoggedIn", false)
        // isLoggedIn is null when there is no activity; that case falls to the else branch, which
        // then does nothing. Only an explicit false sends the request without a token.
        if (isLoggedIn != null && !isLoggedIn) {
            viewModel.getFollowShopList()
        } else {
            activity?.let { getNewToken(it, { token -> viewModel.getFollowShopList(getString(R.string.token_only_json, token).encrypt()) }, false) }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        containerId = container?.id
        showBackArrow()
        if (arguments?.getString(EXTRA_FROM_SCREEN) == "MychutActivity") {
            setToolbarTitle(R.drawable.toolbar_background_chut_logo)
        }
        return inflater.inflate(R.layout.fragment_shop_following, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showShopFollowings()
        burger = activity?.let { getHamburger(it) }
        burger?.visibility = View.GONE

        if (arguments?.getString(EXTRA_FROM_SCREEN) == "MychutActivity") {
            // viewModelMyChut is lateinit and is only set in this branch, so it must not be read
            // when the fragment came from elsewhere.
            viewModelMyChut = ViewModelProviders.of(activity!!)
                .get(ViewModelMyChut::class.java)
            viewModelMyChut.sessionToken.observe(viewLifecycleOwner, Observer {
                viewModel.getFollowShopList(getString(R.string.token_only_json, it).encrypt())
            })
        }
    }

    override fun onStart() {
        super.onStart()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // The view model receives the activity's lifecycle events, not just this fragment's, until
        // onDestroy removes it.
        activity?.lifecycle?.addObserver(viewModel)
    }

    override fun onResume() {
        super.onResume()
        if (isUpdateInitialString) {
            initialListString = viewModel.listFollowingShopIds.value
                ?.let {
                    // The sort runs on the view model's own list, so the list observed elsewhere
                    // is reordered too.
                    it.sortWith(nullsFirst())
                    it.joinToString()
                }
        }
        isUpdateInitialString = false

        // Posts again on every resume. The view is looked up when the delay ends because the
        // fragment's view may no longer exist by then.
        Handler().postDelayed({
            view?.findViewById<ProgressBar>(R.id.pbShopFollowing)?.visibility = View.GONE
        }, TIME_OUT)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        hideBackArrow()
        if (arguments?.getString(EXTRA_FROM_SCREEN) == "MychutActivity") {
            setToolbarTitle(R.drawable.toolbar_background_mychut)
        }
        burger = activity
            ?.let { getHamburger(it) }
            ?.apply {
                visibility = View.VISIBLE
                setImageDrawable(activity?.getDrawable(R.drawable.custom_hamburger))
            }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun finishGetData(en: PromptEnums) {
        if (en == PromptEnums.HIDE_SOME_VIEW) {
            view?.findViewById<ProgressBar>(R.id.pbShopFollowing)?.visibility = View.GONE
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFollowingStatusChanged(followStatus: FollowStatus) {
        if (followStatus.en == PromptEnums.UPDATE_FOLLOWING_STATUS) {
            // Only the first shop with a matching id is changed. With no match the list stays the
            // same, but the adapter is still refreshed. The adapter is set in onViewCreated, which
            // runs before onStart registers this subscriber.
            viewModel.listFollowShop.value
                ?.firstOrNull { tf -> tf.apparelShopId == followStatus.apparelShopId }
                ?.followFlg = followStatus.type.string
            adapter.notifyDataSetChanged()
        }
    }

    override fun onDestroy() {
        // Posted before unregistering so other screens can refresh their follow-dependent content.
        if (viewModel.isFollowUpdated()) {
            EventBus.getDefault().post(PromptEnums.UPDATE_FOLLOWING_BLOG)
        }
        EventBus.getDefault().unregister(this)
        activity?.lifecycle?.removeObserver(viewModel)
        super.onDestroy()
    }

    /**
     * 左矢印をtoolbarに表示
     */
    private fun showBackArrow() {
        backArrow = getBackArrow(activity!!)?.apply { visibility = View.VISIBLE }
        // After this, isBackArrowVisible is never null, so hideBackArrow hides the arrow whenever
        // this method has run, whatever the visibility was.
        isBackArrowVisible = backArrow != null && backArrow?.visibility == View.VISIBLE
    }

    /**
     * 左矢印をtoolbarから非表示
     */
    private fun hideBackArrow() {
        if (isBackArrowVisible != null) {
            backArrow?.visibility = View.GONE
        }
    }

    /**
     * toolbarのタイトルロゴを設定する
     */
    private fun setToolbarTitle(drawableId: Int) {
        activity?.let { getToolbarTitle(it) }?.setImageResource(drawableId)
    }

    private fun showShopFollowings() {
        // The adapter reads rows from the view model itself, so the LiveData observer below only
        // has to trigger a full refresh.
        adapter = ShopFollowingAdapter(activity!!).apply { setViewModel(this@ShopFollowingFragment.viewModel) }
        viewModel.listFollowShop.observe(viewLifecycleOwner, Observer {
            adapter.notifyDataSetChanged()
        })
        val layoutManager = LinearLayoutManager(activity!!)
        // requireView is usable here because this is called from onViewCreated, after the view has
        // been inflated.
        requireView().findViewById<RecyclerView>(R.id.rvShopFollowing)
            ?.let {
                it.layoutManager = layoutManager
                it
            }
            ?.apply {
                this.adapter = this@ShopFollowingFragment.adapter
            }
    }
}
