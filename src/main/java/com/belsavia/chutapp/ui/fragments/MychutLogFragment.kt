/*
 * Shows the order history from the activity's shared ViewModelMyChut in a RecyclerView and asks
 * for more as the user nears the end. The adapter is built on the view model itself. The fragment
 * only calls notifyDataSetChanged, on resume and whenever orderDetailList changes. A scroll
 * listener calls addOrderHistory only when the view model reports more data and no add in
 * progress, and the last visible row is near the end. isLogRefreshing drives the progress bar.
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
import com.belsavia.chutapp.ui.adapters.MychutLogAdapter
import com.belsavia.chutapp.viewmodel.ViewModelMyChut

class MychutLogFragment : Fragment() {

    private var currentTotalCount : Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
    }

    override fun onResume() {
        super.onResume()

        // rvAdapter is set in onViewCreated, which runs before onResume, so the lateinit is ready
        // here.
        rvAdapter.notifyDataSetChanged()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragmeng_only_recycler_view, container, false)

    }

    /**
     * Created in onViewCreated.
     */
    lateinit var rvAdapter : MychutLogAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)


        val viewModel = ViewModelProviders.of(activity!!).get(ViewModelMyChut::class.java)


        rvAdapter = MychutLogAdapter(viewModel)


        val linearLayoutManager: LinearLayoutManager = LinearLayoutManager(context!!)

        requireView()
            .findViewById<RecyclerView>(R.id.rvOnlyRvLayout)
            .layoutManager = linearLayoutManager


        requireView().findViewById<RecyclerView>(R.id.rvOnlyRvLayout)
            .adapter = rvAdapter


        // The emitted value is ignored; each change triggers a full redraw, and the adapter reads
        // its data through the view model.
        viewModel.orderDetailList.observe(viewLifecycleOwner, androidx.lifecycle.Observer {
            rvAdapter.notifyDataSetChanged()
        })






        requireView().findViewById<RecyclerView>(R.id.rvOnlyRvLayout)
            .addOnScrollListener(object : RecyclerView.OnScrollListener(){
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                    if (dx == 0 && dy == 0) return
                    // 最初に呼ばれるようだ.


                    // 次の data がない場合、return
                    if (!viewModel.hasNextOrderHistory) return

                    // すでに追加中な場合 return
                    if (viewModel.willAddOrderHistories) return

                    // The count falls back to 0 when there is no layout manager.
                    val total =
                        requireView().findViewById<RecyclerView>(R.id.rvOnlyRvLayout).layoutManager?.itemCount ?: 0

                    // Falls back to 1 when the layout manager is not linear.
                    val pos = ((requireView().findViewById<RecyclerView>(R.id.rvOnlyRvLayout).layoutManager) as? LinearLayoutManager)?.findLastVisibleItemPosition() ?: 1



                    // Positions start at 0, so with 20 rows loading starts once position 18 or 19
                    // is the last visible one; with 0 rows the test always passes.
                    if (pos >= total - 2) {

                        viewModel.addOrderHistory()

                    }

                }
            })





        // True shows the progress bar and false hides it (GONE), so it takes no space.
        viewModel.isLogRefreshing.observe(viewLifecycleOwner, androidx.lifecycle.Observer {
            if (it) {
                requireView().findViewById<ProgressBar>(R.id.pbFragmentOnlyRV).visibility = View.VISIBLE
            } else {

                requireView().findViewById<ProgressBar>(R.id.pbFragmentOnlyRV).visibility = View.GONE


            }
        })

    }




    companion object {

        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * 文字か bool等のプリミティブが必要な時に使用
         * 今回は 特にいらない
         *
         * @return A new instance of fragment MychutLogFragment.
         */
        @JvmStatic
        fun newInstance() =
            MychutLogFragment().apply {
                // The bundle is empty, and onCreate reads nothing from it.
                arguments = Bundle().apply {
                }
            }
    }
}
