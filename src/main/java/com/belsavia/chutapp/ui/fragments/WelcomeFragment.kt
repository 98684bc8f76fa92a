/*
 * Welcome screen with three actions. Login swaps LoginFragment into frameSingleFragmentLayout on
 * the back stack. Skip stores firstLogin=false, opens TopicsActivity and finishes the hosting
 * activity. Create-account opens SimpleWebViewFragment on the account-creation URL from resources.
 */
package com.belsavia.chutapp.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.belsavia.chutapp.R
import com.belsavia.chutapp.misc.chutSharedPrefs
import com.belsavia.chutapp.ui.activities.TopicsActivity

class WelcomeFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_welcome, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.btnLoginWelcome)
                .setOnClickListener {
                    // The null-safe chain does nothing if the fragment is detached.
                    activity?.supportFragmentManager
                            ?.beginTransaction()
                            ?.replace(R.id.frameSingleFragmentLayout, LoginFragment.newInstance())
                            ?.addToBackStack("2ndLogin")?.commit()
                }

        requireView().findViewById<TextView>(R.id.tvSkipWelcome)
                .setOnClickListener {
                    // If no context is available the tap is ignored.
                    context?.applicationContext?.let { applicationContext ->
                        it.isClickable = false
                        applicationContext.chutSharedPrefs()
                                .edit()
                                .putBoolean("firstLogin", false)
                                .commit()
                        startActivity(Intent(applicationContext, TopicsActivity::class.java))
                        activity?.finish()
                    }
                }

        requireView().findViewById<Button>(R.id.btnCreateAccWelcome)
                .setOnClickListener {
                    //open simplewebviewfragment
                    activity?.supportFragmentManager
                            ?.beginTransaction()
                            ?.addToBackStack("simpleWebview")
                            ?.replace(R.id.frameSingleFragmentLayout,
                                    SimpleWebViewFragment.newInstance(context!!.getString(R.string.url_create_account)),
                                    "simpleWebview")
                            ?.commit()
                }
    }

    companion object {
            @JvmStatic
            fun newInstance() = WelcomeFragment()
    }
}
