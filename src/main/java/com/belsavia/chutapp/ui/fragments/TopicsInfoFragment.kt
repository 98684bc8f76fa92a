/*
 * Lists news topics from a ViewModelTopics instance shared through the activity, showing a
 * progress bar while the list is empty. Observers on the ViewModel drive the screen: new list
 * values refresh the adapter, and a selected item detail pushes a details fragment onto the back
 * stack. A page-loaded flag makes the visible rows clickable when the third tab is selected.
 * Between onStart and onStop the fragment is registered on the default EventBus, so PromptEnums
 * events can show or hide the same progress bar.
 */
package com.belsavia.chutapp.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belsavia.chutapp.R
import com.belsavia.chutapp.eventbus.PromptEnums
import com.belsavia.chutapp.ui.adapters.TopicsInfoAdapter
import com.belsavia.chutapp.viewmodel.ViewModelTopics
import com.google.android.material.tabs.TabLayout
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlin.jvm.JvmStatic

class TopicsInfoFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_topics_info, container, false)
    }

    override fun onStart() {
        super.onStart()
        // The guard keeps a repeated onStart from registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }

    override fun onStop() {
        // Unregistering here means no events are delivered while the fragment is stopped.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoping the provider to the activity returns the same ViewModel instance to every
        // fragment of that activity.
        val viewModel: ViewModelTopics = ViewModelProviders.of(activity!!).get(ViewModelTopics::class.java)

        val lm = LinearLayoutManager(context!!)
        val topicsAdapter = TopicsInfoAdapter(viewModel)

        requireView().findViewById<RecyclerView>(R.id.rvInfoInfo).apply {
            layoutManager = lm
            adapter = topicsAdapter
        }

        // Requires listNewsItems to already hold a list; a null value throws here.
        val listNews = viewModel.listNewsItems.value!!

        // An empty list shows the spinner, which the list observer hides on its next emission.
        if (listNews.size == 0) {
            val pbTopics = requireView().findViewById<ProgressBar>(R.id.pbInfoInfo)
            pbTopics.visibility = View.VISIBLE
        }

        // Any emission hides the spinner and redraws the whole list, since the adapter reads from
        // the ViewModel.
        viewModel.listNewsItems.observe(viewLifecycleOwner, Observer {
            val pbTopics = requireView().findViewById<ProgressBar>(R.id.pbInfoInfo)
            pbTopics.visibility = View.GONE
            topicsAdapter.notifyDataSetChanged()
        })

        // Each new detail value replaces the topics frame with a details fragment and adds the
        // transaction to the back stack under the same tag.
        viewModel.currentNewsItemDetail.observe(viewLifecycleOwner, Observer { details ->
            activity!!.supportFragmentManager.beginTransaction().addToBackStack("topicsInfoItemDetails")
                .replace(R.id.frameTopicsForFragments, TopicsInfoItemDetailsFragment.newInstance(details), "topicsInfoItemDetails").commit()
        })

        // A true value is handled once and then reset to false. The reset is posted to the main
        // thread, and the observer ignores that false.
        viewModel.isPageLoaded.observe(viewLifecycleOwner, Observer {
            if (it) {
                val tabInfoAct = activity!!.findViewById<TabLayout>(R.id.tabLayoutInfoAct)
                // Tab index 2 is the third tab; on other tabs the flag is only reset.
                if (tabInfoAct.selectedTabPosition == 2) {
                    // on the third tab, make the visible items clickable
                    val pbTopics = requireView().findViewById<ProgressBar>(R.id.pbInfoInfo)
                    pbTopics.visibility = View.GONE
                    // The last position gets +1 because until excludes its end, so first 0 and
                    // last 3 visit 0 through 3. With no visible rows both calls return -1, giving
                    // only i = -1, whose holder is null and matches no branch.
                    val first = lm.findFirstVisibleItemPosition()
                    val last = lm.findLastVisibleItemPosition() + 1
                    for (i in first until last) {
                        // Holders are returned only for bound, laid-out positions; others are null
                        // and skipped.
                        val v = requireView().findViewById<RecyclerView>(R.id.rvInfoInfo).findViewHolderForAdapterPosition(i)
                        if (v is TopicsInfoAdapter.TopVh)
                            v.makeClickable()
                        else if (v is TopicsInfoAdapter.MiddleVh)
                            v.makeClickable()
                        else if (v is TopicsInfoAdapter.BottomVh)
                            v.makeClickable()
                    }
                }
                viewModel.isPageLoaded.postValue(false)
            }
        })
    }

    /**
     * MAIN mode delivers the event on the UI thread, so the view change happens there. Delivery
     * only occurs while registered between onStart and onStop. Other enum values are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun toggleProgressView(en: PromptEnums) {
        when (en) {
            PromptEnums.SHOW_SOME_VIEW -> {
                val pbInfo = requireView().findViewById<ProgressBar>(R.id.pbInfoInfo)
                pbInfo.visibility = View.VISIBLE
            }

            PromptEnums.HIDE_SOME_VIEW -> {
                val pbInfo = requireView().findViewById<ProgressBar>(R.id.pbInfoInfo)
                pbInfo.visibility = View.GONE
            }

            else -> {
            }
        }
    }

    companion object {

        /**
         * The returned fragment carries an empty arguments bundle.
         */
        @JvmStatic
        fun newInstance() =
            TopicsInfoFragment().apply {
                arguments = Bundle().apply {

                }
            }
    }
}
