/*
 * Shows a prompt with a body, an optional title and one or two buttons, closing it through the
 * activity's back press. Callers build it with newInstance, which packs its parameters into the
 * argument bundle; onCreate copies them into fields, and onViewCreated applies them to the views.
 * A button tap posts its PromptEnums value, if any, on the default EventBus. The confirm button
 * presses back before posting, while the deny button posts first.
 */
package com.belsavia.chutapp.ui.fragments

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.belsavia.chutapp.R
import com.belsavia.chutapp.eventbus.PromptEnums
import org.greenrobot.eventbus.EventBus

/**
 * These keys tie newInstance to onCreate; a key changed in one place must change in the other, or
 * the value reads back as null or false.
 */
private val TWO_BUTTON = "param1"
private val BODY = "param2"
private val YES = "param3"
private val NO = "param4"
private val PROMPT_ENUM_YES = "param5"
private val PROMPT_ENUM_NO = "param6"
private val TITLE = "param7"

class PromptFragment : Fragment() {
    /**
     * All fields stay null until onCreate reads the arguments, and they remain null if the
     * fragment is created without a bundle.
     */
    private var isTwoButton: Boolean? = null
    private var messageBody: String? = null
    private var messageConfirm: String? = null
    private var messageDeny: String? = null
    private var yesEnum: PromptEnums? = null
    private var noEnum: PromptEnums? = null
    private var title: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // getBoolean returns false for a missing key, so when arguments exist isTwoButton is
            // never null.
            isTwoButton = it.getBoolean(TWO_BUTTON)
            messageBody = it.getString(BODY)
            messageConfirm = it.getString(YES)
            messageDeny = it.getString(NO)
            // A null serialized value reads back as null, and that button then posts nothing.
            yesEnum = it.getSerializable(PROMPT_ENUM_YES) as PromptEnums?
            noEnum = it.getSerializable(PROMPT_ENUM_NO) as PromptEnums?
            title = it.getString(TITLE)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
            : View? = inflater.inflate(R.layout.fragment_prompt, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setting a listener, even null, makes the root clickable, so taps on the prompt's
        // background are consumed instead of reaching views underneath.
        requireView().findViewById<ConstraintLayout>(R.id.parentPromtFrag).setOnClickListener(null)

        //Set up buttons.
        if (isTwoButton != true) {
            // Single-button mode hides both the separator line and the deny button; a null
            // isTwoButton also counts as single-button because only exactly true is checked.
            requireView().findViewById<ImageView>(R.id.ivPromptFragVertLine).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvPrompFragNo).visibility = View.GONE
        } else {
            with(requireView().findViewById<TextView>(R.id.tvPrompFragNo)) {
                text = messageDeny
                setOnClickListener {
                    // The deny event is posted before the back press, so subscribers receive it
                    // while the fragment is still attached.
                    noEnum?.run { EventBus.getDefault().post(this) }
                    activity!!.onBackPressed()
                }
            }
        }
        // A null or empty title hides the title view and makes the body bold instead.
        if (title.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvPrompFragTitle).visibility = View.GONE
            with(requireView().findViewById<TextView>(R.id.tvPrompFragBody)) {
                setTypeface(typeface, Typeface.BOLD)
            }
        } else with(requireView().findViewById<TextView>(R.id.tvPrompFragTitle)) {
            visibility = View.VISIBLE
            text = title
        }
        with(requireView().findViewById<TextView>(R.id.tvPrompFragBody)) {
            text = messageBody
        }
        with(requireView().findViewById<TextView>(R.id.tvPromptFragYes)) {
            text = messageConfirm
            // The confirm action reverses the deny order: the back press is dispatched first, then
            // the event is posted.
            setOnClickListener {
                activity!!.onBackPressed()
                yesEnum?.run { EventBus.getDefault().post(this) }
            }

        }
    }

    companion object {
        const val TAG = "PromptFrag"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment PromptFragment.
         */
        @JvmStatic
        fun newInstance(
            isTwoButton: Boolean, msgBody: String, msgConfirm: String, msgDeny: String?, yesE: PromptEnums?,
            noE: PromptEnums?
        ): PromptFragment {
            // No TITLE is stored here, so title reads back as null and the body is shown bold
            // without a heading.
            return PromptFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(TWO_BUTTON, isTwoButton)
                    putString(BODY, msgBody)
                    putString(YES, msgConfirm)
                    putString(NO, msgDeny)
                    putSerializable(PROMPT_ENUM_YES, yesE)
                    putSerializable(PROMPT_ENUM_NO, noE)
                }
            }
        }

        @JvmStatic
        fun newInstance(
            isTwoButton: Boolean, msgBody: String, msgConfirm: String, msgDeny: String?, yesE: PromptEnums?,
            noE: PromptEnums?, title: String
        ): PromptFragment {
            // Identical to the other factory except that it stores a title; passing an empty
            // string gives the same untitled, bold-body layout.
            return PromptFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(TWO_BUTTON, isTwoButton)
                    putString(BODY, msgBody)
                    putString(YES, msgConfirm)
                    putString(NO, msgDeny)
                    putSerializable(PROMPT_ENUM_YES, yesE)
                    putSerializable(PROMPT_ENUM_NO, noE)
                    putString(TITLE, title)
                }
            }
        }
    }
}
