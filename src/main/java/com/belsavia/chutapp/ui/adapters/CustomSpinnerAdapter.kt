/*
 * Supplies spinner rows from a string array, using one inflated layout for the closed spinner and
 * another for the open dropdown list. Both methods reuse a recycled view when one is passed in,
 * and in either case they only reset its text.
 */
package com.belsavia.chutapp.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.belsavia.chutapp.R

/**
 * Resource id 0 is passed because both view methods are overridden and inflate their own layouts,
 * so the base adapter never inflates one itself.
 */
class CustomSpinnerAdapter(context: Context, val list: Array<String>) :
    ArrayAdapter<String>(context, 0, list) {

    private val inflater = LayoutInflater.from(context)

    override fun getCount(): Int = list.size

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView
            ?: inflater.inflate(R.layout.adapter_spinner_dropdown, parent, false)
        view.findViewById<TextView>(R.id.tvSpinnerDropdown).text = list[position]
        return view
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view =
            convertView ?: inflater.inflate(R.layout.adapter_spinner_top, parent, false)
        view.findViewById<TextView>(R.id.tvSpinnerItem).text = list[position]
        return view
    }
}
