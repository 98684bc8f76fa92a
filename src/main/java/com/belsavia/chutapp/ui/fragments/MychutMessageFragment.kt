/*
 * Shows the activity's messages in a list, and clears an unread-message flag in shared preferences
 * when the host pager is on page 1. onViewCreated takes the activity-scoped ViewModelMyChut, gives
 * it to the adapter and redraws the whole list each time messages changes. onResume runs every
 * time the fragment comes back to the foreground, so the flag is cleared again on each return
 * while page 1 is showing.
 */
package com.belsavia.chutapp.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.belsavia.chutapp.ChutApplication
import com.belsavia.chutapp.R
import com.belsavia.chutapp.misc.chutSharedPrefs
import com.belsavia.chutapp.ui.activities.MychutActivity
import com.belsavia.chutapp.ui.adapters.MychutMessagesAdapter
import com.belsavia.chutapp.viewmodel.ViewModelMyChut

class MychutMessageFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { /* empty */ }
    }

    override fun onResume() {
        super.onResume()

        // The cast throws if any activity other than MychutActivity hosts this fragment, and the
        // lookup depends on that activity's layout containing viewpagerMychutAct.
        val myChutActivity = activity!! as MychutActivity
        val vpgMain = myChutActivity.findViewById<ViewPager>(R.id.viewpagerMychutAct)

        // Only page index 1 triggers the reset; commit() writes synchronously, so the flag and
        // systemTime are saved before onResume returns.
        if (vpgMain.currentItem == 1) {
            chutSharedPrefs(ChutApplication.applicationContext).edit().apply {
                putBoolean("pleaseReadMsg", false)
                remove("systemTime")
                commit()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
            : View? =
        inflater.inflate(R.layout.fragmeng_only_recycler_view, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoping to the activity means this fragment and any other fragment of the same activity
        // get one shared ViewModelMyChut instance.
        val mychutViewModel = ViewModelProviders.of(activity!!).get(ViewModelMyChut::class.java)
        val linearLayoutManager = LinearLayoutManager(context)
        val messagesAdapter = MychutMessagesAdapter(mychutViewModel, activity!!)
        requireView().findViewById<RecyclerView>(R.id.rvOnlyRvLayout).apply {
            layoutManager = linearLayoutManager
            adapter = messagesAdapter
        }
        // Each change to messages causes a full redraw through notifyDataSetChanged; observing
        // with viewLifecycleOwner ends delivery when the view is destroyed.
        mychutViewModel.messages.observe(viewLifecycleOwner, { messageList ->
            messagesAdapter.notifyDataSetChanged()
        })
    }

    companion object {

        @JvmStatic
        fun newInstance(): MychutMessageFragment {
            return MychutMessageFragment().apply { arguments = Bundle() }
        }
    }
}
