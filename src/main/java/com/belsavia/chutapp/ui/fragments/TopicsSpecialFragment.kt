/*
 * Shows the activity's special items in a list and, unless the "notice_seen" preference is true,
 * re-posts the special notice's image, title and body as a TfSpecialInfo event on EventBus. The
 * notice is kept in spNotice. When a PromptEnums.HANDLE_REDIRECT event arrives while the fragment
 * is started, the notice's target_url is matched against URL patterns, prefixes and keywords. The
 * match leads to a browser, an in-app web view, a ViewPager page or another activity, and
 * CLOSE_DIALOG is posted in every matched case. So a redirect event must come after the notice has
 * been observed.
 */
package com.belsavia.chutapp.ui.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.belsavia.chutapp.R
import com.belsavia.chutapp.data.SpecialItem
import com.belsavia.chutapp.data.TfSpecialInfo
import com.belsavia.chutapp.data.TfSpecialInfoDetail
import com.belsavia.chutapp.eventbus.PromptEnums
import com.belsavia.chutapp.misc.chutSharedPrefs
import com.belsavia.chutapp.ui.activities.MychutActivity
import com.belsavia.chutapp.ui.activities.ShopActivity
import com.belsavia.chutapp.ui.activities.ShopSubActivity
import com.belsavia.chutapp.ui.adapters.TopicsSpecialAdapter
import com.belsavia.chutapp.viewmodel.ViewModelTopics

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class TopicsSpecialFragment : Fragment() {
    private lateinit var viewModel: ViewModelTopics
    /**
     * Assigned only by the specialNotice observer; redirectDestination reads it, and reading it
     * before assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var spNotice: TfSpecialInfoDetail

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            //do nothing
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_topics_special, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val actv = activity!!
        // Scoped to the activity, so this fragment shares the same ViewModelTopics instance with
        // anything else the activity hosts.
        viewModel = ViewModelProviders.of(actv).get(ViewModelTopics::class.java)
        // The adapter is given the LiveData itself, not a list snapshot; the observer below only
        // tells it to redraw.
        val adapter = TopicsSpecialAdapter(viewModel.specialContentsList as MutableLiveData<List<SpecialItem>>, activity!!)
        requireView().findViewById<RecyclerView>(R.id.rvInfoSpecial).apply {
            this.adapter = adapter
            layoutManager = LinearLayoutManager(this@TopicsSpecialFragment.context!!)
        }
        // Tied to viewLifecycleOwner so the observer is dropped when the view is destroyed, not
        // when the fragment is.
        viewModel.specialContentsList.observe(viewLifecycleOwner, Observer {
            adapter.notifyDataSetChanged()
        })

        val sp = actv.chutSharedPrefs()
        // Read once per view creation; a later change to the preference is not seen until the view
        // is recreated.
        val isSeen = sp.getBoolean("notice_seen", false)
        viewModel.specialNotice.observe(viewLifecycleOwner, Observer {
            // When the notice was already seen, spNotice stays unassigned.
            if (isSeen) return@Observer
            spNotice = it
            val url = spNotice.topSpecialInfo?.image_url
            // Notices without an image URL are never posted.
            if (url != null) {
                val e = EventBus.getDefault()
                val ts = TfSpecialInfo().apply {
                    image_url = url
                    // A null title or body becomes the text "null" here, since toString is called
                    // on a nullable value.
                    title = it.topSpecialInfo?.title.toString()
                    body = it.topSpecialInfo?.body.toString()
                }
                e.post(ts)
            }
        })
    }


    /**
     * Receives every PromptEnums value on the main thread, so it filters for HANDLE_REDIRECT
     * itself.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleRedirect(en: PromptEnums) {
        if (en != PromptEnums.HANDLE_REDIRECT) return
        redirectDestination()
    }

    private fun redirectDestination() {
        // A missing or blank target_url ends here without posting CLOSE_DIALOG.
        val trim = spNotice.topSpecialInfo?.target_url?.trim() ?: return
        if (trim.isEmpty()) return

        // Branches are tried in order and the first match wins: "info>x" takes the separator
        // branch before the INFO check, and "info" is tested before the "in" prefix, while "index"
        // falls to the "in" branch and opens "dex".
        when {
            Patterns.WEB_URL.matcher(trim).matches() -> {
                EventBus.getDefault().post(PromptEnums.CLOSE_DIALOG)
                startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(trim)))
            }
            trim.startsWith(EXTERNAL_PREFIX) -> {
                EventBus.getDefault().post(PromptEnums.CLOSE_DIALOG)

                // Removes the first "out", which startsWith guarantees is the prefix, then trims,
                // so "out tel:1" becomes "tel:1".
                val trimmed = trim.replaceFirst(EXTERNAL_PREFIX, "")
                val extracted = trimmed.trim()
                startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(extracted)))
            }
            trim.contains(SEPARATE_SYMBOL) -> {
                // Only e[1] of FIND_SHOP is used; "findshop>" gives an empty e[1], and an unknown
                // first part does nothing, not even CLOSE_DIALOG.
                val e = trim.split(SEPARATE_SYMBOL)

                when (e[0]) {
                    INFO -> {
                        EventBus.getDefault().post(PromptEnums.CLOSE_DIALOG)
                    }
                    SHOP_BLOG -> {
                        EventBus.getDefault().post(PromptEnums.CLOSE_DIALOG)
                    }
                    FIND_SHOP -> {
                        //head to the shop location
                        EventBus.getDefault().post(PromptEnums.CLOSE_DIALOG)

                        startActivity(Intent(context!!.applicationContext, ShopSubActivity::class.java)
                                .putExtra("enumextra", e[1]))
                    }
                }

            }
            trim == INFO -> {
                //head to the official news page
                EventBus.getDefault().post(PromptEnums.CLOSE_DIALOG)

                // Looked up in the hosting activity, so that activity's layout must contain this
                // ViewPager; page 1 is shown with smooth scrolling.
                activity!!.findViewById<ViewPager>(R.id.viewPagerTopicsAct)
                        .setCurrentItem(1, true)
            }
            trim.startsWith(INTERNAL_PREFIX) -> {
                EventBus.getDefault().post(PromptEnums.CLOSE_DIALOG)

                val trimmed = trim.replaceFirst(INTERNAL_PREFIX, "")
                val extracted = trimmed.trim()
                // Added to the back stack so Back returns from the web view to the topics content.
                activity!!.supportFragmentManager.beginTransaction()
                        .addToBackStack("simpleWebview")
                        .replace(R.id.frameTopicsForFragments,
                                SimpleWebViewFragment.newInstance(extracted),
                                "simpleWebview")
                        .commit()
            }
            trim == FIND_SHOP -> {
                //head to the shop list
                EventBus.getDefault().post(PromptEnums.CLOSE_DIALOG)
                startActivity(Intent(context!!.applicationContext, ShopActivity::class.java))
            }
            trim == SPECIAL -> {
                //do nothing here
                EventBus.getDefault().post(PromptEnums.CLOSE_DIALOG)
            }
            trim == MY_CARD -> {
                //head to mychut activity's mycard tab
                EventBus.getDefault().post(PromptEnums.CLOSE_DIALOG)
                
                startActivity(Intent(context!!.applicationContext, MychutActivity::class.java))
            }
            trim == MESSAGE -> {
                //head to mychut activity's message tab
                EventBus.getDefault().post(PromptEnums.CLOSE_DIALOG)

                // The "position" extra picks the tab; MY_CARD sends none.
                startActivity(Intent(context!!.applicationContext, MychutActivity::class.java)
                        .putExtra("position", 1))
            }
            trim == CARTE -> {
                //head to mychut activity's carte tab
                EventBus.getDefault().post(PromptEnums.CLOSE_DIALOG)

                startActivity(Intent(context!!.applicationContext, MychutActivity::class.java)
                        .putExtra("position", 2))
            }
            trim == LOG -> {
                //head to mychut activity's log tab
                EventBus.getDefault().post(PromptEnums.CLOSE_DIALOG)

                startActivity(Intent(context!!.applicationContext, MychutActivity::class.java)
                        .putExtra("position", 3))
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // EventBus throws on registering the same subscriber twice. Events arrive only between
        // onStart and onStop.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }

    override fun onStop() {
        // Pairs with the registration in onStart.
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    companion object {
        /**
         * Matched case-sensitively against the trimmed target_url.
         */
        const val SEPARATE_SYMBOL = ">"
        const val INFO = "info"
        const val SHOP_BLOG = "shopblog"
        const val FIND_SHOP = "findshop"
        const val SPECIAL = "special"
        const val MY_CARD = "mycard"
        const val MESSAGE = "message"
        const val CARTE = "carte"
        const val LOG = "log"
        const val INTERNAL_PREFIX = "in"
        const val EXTERNAL_PREFIX = "out"

        @JvmStatic
        fun newInstance() =
                TopicsSpecialFragment().apply {
                    // An empty Bundle; onCreate reads nothing from it.
                    arguments = Bundle()
                }
    }
}
