/*
 * Shows card contents from the activity-scoped ViewModelMyChut in a list, hiding the list behind
 * the activity's progress bar until membersCard delivers a value. One observer on membersCard
 * switches from the loading state to the list, and a second on myChutCardViews redraws every row
 * on each change. onPause undoes the loading state so the shared progress bar is not left spinning
 * if the user leaves before data arrives.
 */
package com.belsavia.chutapp.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belsavia.chutapp.R
import com.belsavia.chutapp.ui.adapters.MychutMyCardContentsAdapter
import com.belsavia.chutapp.viewmodel.ViewModelMyChut

class MychutMyCardFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
            : View? =
        inflater.inflate(R.layout.fragmeng_only_recycler_view, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val mychutViewModel = ViewModelProviders.of(activity!!).get(ViewModelMyChut::class.java)

        // The loading state is set before observing; if membersCard already holds a value,
        // LiveData delivers it once the view lifecycle starts, and the list reappears immediately.
        requireView().findViewById<RecyclerView>(R.id.rvOnlyRvLayout).visibility = View.GONE
        // pbMyChutAct lives in the activity layout, not in this fragment's view, so other screens
        // of the activity see this visibility change too.
        activity!!.findViewById<ProgressBar>(R.id.pbMyChutAct).visibility = View.VISIBLE
        mychutViewModel.membersCard.observe(viewLifecycleOwner, {
            requireView().findViewById<RecyclerView>(R.id.rvOnlyRvLayout).visibility = View.VISIBLE
            activity!!.findViewById<ProgressBar>(R.id.pbMyChutAct).visibility = View.GONE
        })
        val cardDetailsLinearLayoutManager = LinearLayoutManager(context!!)
        val cardDetailsAdapter = MychutMyCardContentsAdapter(mychutViewModel, context!!)
        requireView().findViewById<RecyclerView>(R.id.rvOnlyRvLayout).apply {
            layoutManager = cardDetailsLinearLayoutManager
            adapter = cardDetailsAdapter
        }
        // Every emission of myChutCardViews triggers a full notifyDataSetChanged redraw rather
        // than item-level updates.
        mychutViewModel.myChutCardViews.observe(viewLifecycleOwner, { viewList ->
            cardDetailsAdapter.notifyDataSetChanged()
        })
    }

    /**
     * Restores the list and hides the progress bar in any state, so leaving mid-load does not
     * leave the shared spinner visible.
     */
    override fun onPause() {
        super.onPause()
        requireView().findViewById<RecyclerView>(R.id.rvOnlyRvLayout).visibility = View.VISIBLE
        activity!!.findViewById<ProgressBar>(R.id.pbMyChutAct).visibility = View.GONE
    }

    companion object {

        @JvmStatic
        fun newInstance(): MychutMyCardFragment {
            return MychutMyCardFragment().apply { arguments = Bundle() }
        }
    }
}
