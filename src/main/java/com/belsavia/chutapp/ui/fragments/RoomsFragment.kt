package com.belsavia.chutapp.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.belsavia.chutapp.R

/**
 * A simple [Fragment] subclass.
 * Use the [RoomsFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class RoomsFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_rooms, container, false)
    }

    companion object {
        @JvmStatic
        fun newInstance(): RoomsFragment {
            // No arguments bundle is set because this fragment reads no parameters.
            return RoomsFragment()
        }

        /**
         * Tag string identifying this fragment.
         */
        const val TAG = "roomsFrag"
    }
}
