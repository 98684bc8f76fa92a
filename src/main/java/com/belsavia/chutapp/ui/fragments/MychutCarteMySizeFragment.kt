/*
 * Shows a dialog with four spinners for bust, under-bust, hip and waist sizes in half steps, and
 * sends the chosen values through the shared ViewModel. On open, the spinners are preset from the
 * TfMySize argument. If that argument is missing or all four of its sizes are null, they are
 * preset from the Realm CarteInfo of the current member instead. Save reads the four selections,
 * wraps them in a TfMySize and passes its encryptedString to putMySize. The dialog closes only
 * when a CarteSaveMessage arrives over EventBus.
 */
package com.belsavia.chutapp.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListPopupWindow
import android.widget.Spinner
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProviders
import com.belsavia.chutapp.R
import com.belsavia.chutapp.data.CarteInfo
import com.belsavia.chutapp.data.TfMySize
import com.belsavia.chutapp.eventbus.CarteSaveMessage
import com.belsavia.chutapp.misc.toast
import com.belsavia.chutapp.misc.hideKeyboardFragment
import com.belsavia.chutapp.ui.adapters.CustomSpinnerAdapter
import com.belsavia.chutapp.viewmodel.ViewModelMyChut
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MychutCarteMySizeFragment : DialogFragment() {

    lateinit var viewModel: ViewModelMyChut

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration is tied to the fragment's lifetime, not its view's, so a save result posted
        // while the view is being rebuilt is still received; the guard avoids registering twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mychut_carte_mysize, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The ViewModel is scoped to the activity, so it is shared with the host. It must be
        // assigned before initView, because setLocalData reads memberId and realm from it.
        viewModel = ViewModelProviders.of(activity!!).get(ViewModelMyChut::class.java)
        initView()
        setClickEvents()
    }

    override fun onStart() {
        super.onStart()
        // The window exists only once the dialog is created. Here it is stretched to full width,
        // given a transparent background so the layout draws its own frame, and resized when the
        // keyboard opens.
        dialog?.window?.let { window ->
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            window.setBackgroundDrawableResource(android.R.color.transparent)
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
    }

    override fun onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onDestroy()
    }

    /**
     * Delivered on the main thread so the toast and dismissal touch the UI safely. Any
     * CarteSaveMessage closes the dialog, whatever its text. The state-loss variant avoids an
     * exception if the host state was already saved.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun showSaveMessage(msg: CarteSaveMessage) {
        toast(context!!, msg.message)
        dismissAllowingStateLoss()
    }

    private fun initView() {
        try {
            // Limit the dropdown height through the spinner's private popup field
            Spinner::class.java.getDeclaredField("mPopup").apply {
                isAccessible = true
                listOf<Spinner>(
                    requireView().findViewById(R.id.spinnerBustMySize),
                    requireView().findViewById(R.id.spinnerUnderBustMySize),
                    requireView().findViewById(R.id.spinnerHipMySize),
                    requireView().findViewById(R.id.spinnerWaistMySize)
                ).forEach { spinner ->
                    (get(spinner) as ListPopupWindow).height = SPINNER_HEIGHT
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Adapters must be in place before setData runs, since positions are looked up through
        // them.
        requireView().findViewById<Spinner>(R.id.spinnerBustMySize).adapter =
            CustomSpinnerAdapter(context!!, getList(BUST_BOT, BUST_TOP))
        requireView().findViewById<Spinner>(R.id.spinnerUnderBustMySize).adapter =
            CustomSpinnerAdapter(context!!, getList(UNDER_BOT, UNDER_TOP))
        requireView().findViewById<Spinner>(R.id.spinnerHipMySize).adapter =
            CustomSpinnerAdapter(context!!, getList(HIP_BOT, HIP_TOP))
        requireView().findViewById<Spinner>(R.id.spinnerWaistMySize).adapter =
            CustomSpinnerAdapter(context!!, getList(WAIST_BOT, WAIST_TOP))

        // A missing argument yields null, which setData treats as "use local data".
        setData(arguments?.getSerializable(EXTRA_MY_SIZE) as TfMySize?)
    }

    private fun setData(mySize: TfMySize?) {
        if (mySize == null) {
            setLocalData()
            return
        }
        // All four sizes null counts the same as no argument at all.
        if (mySize.bust == null && mySize.under == null && mySize.hip == null && mySize.west == null) {
            setLocalData()
            return
        }
        requireView().findViewById<Spinner>(R.id.spinnerBustMySize).setSelection(
            (requireView().findViewById<Spinner>(R.id.spinnerBustMySize).adapter as CustomSpinnerAdapter)
                .getPosition(mySize.bust)
        )
        requireView().findViewById<Spinner>(R.id.spinnerUnderBustMySize).setSelection(
            (requireView().findViewById<Spinner>(R.id.spinnerUnderBustMySize).adapter as CustomSpinnerAdapter)
                .getPosition(mySize.under)
        )
        requireView().findViewById<Spinner>(R.id.spinnerHipMySize).setSelection(
            (requireView().findViewById<Spinner>(R.id.spinnerHipMySize).adapter as CustomSpinnerAdapter)
                .getPosition(mySize.hip)
        )
        requireView().findViewById<Spinner>(R.id.spinnerWaistMySize).setSelection(
            (requireView().findViewById<Spinner>(R.id.spinnerWaistMySize).adapter as CustomSpinnerAdapter)
                .getPosition(mySize.west)
        )
    }

    private fun setLocalData() {
        // Without a member id nothing is selected, so each spinner stays on position 0, the "--"
        // entry.
        if (viewModel.memberId.value != null) {
            val query = viewModel.realm.where(CarteInfo::class.java)
            val primaryKeyValue = viewModel.memberId.value!!
            // Takes the CarteInfo whose memberId is the current id. A missing record
            // falls back to an empty CarteInfo. A found one is copied out of Realm, so reading it
            // does not depend on the live Realm object.
            val carte: CarteInfo = when (val carteInfo = query.equalTo(PRIMARY_KEY_FIELD, primaryKeyValue).findFirst()) {
                null -> CarteInfo()
                else -> viewModel.realm.copyFromRealm(carteInfo)
            }
            requireView().findViewById<Spinner>(R.id.spinnerBustMySize).setSelection(
                (requireView().findViewById<Spinner>(R.id.spinnerBustMySize).adapter as CustomSpinnerAdapter)
                    .getPosition(carte.bust)
            )
            requireView().findViewById<Spinner>(R.id.spinnerUnderBustMySize).setSelection(
                (requireView().findViewById<Spinner>(R.id.spinnerUnderBustMySize).adapter as CustomSpinnerAdapter)
                    .getPosition(carte.under)
            )
            requireView().findViewById<Spinner>(R.id.spinnerHipMySize).setSelection(
                (requireView().findViewById<Spinner>(R.id.spinnerHipMySize).adapter as CustomSpinnerAdapter)
                    .getPosition(carte.hip)
            )
            requireView().findViewById<Spinner>(R.id.spinnerWaistMySize).setSelection(
                (requireView().findViewById<Spinner>(R.id.spinnerWaistMySize).adapter as CustomSpinnerAdapter)
                    .getPosition(carte.waist)
            )
        }
    }

    /**
     * Builds the choices from bot to top inclusive in 0.5 steps, with "--" prepended. For 70..120
     * that gives "70.0", "70.5", … "119.5", "120.0": 101 values plus "--", so 102 entries. Text
     * comes from Double.toString, so stored values match only in that form.
     */
    private fun getList(bot: Int, top: Int): Array<String> {
        val tmpList = mutableListOf<Double>()
        (bot until top).map { tmpList.add(it.toDouble()); tmpList.add(it.toDouble().plus(0.5)) }
        tmpList.add(top.toDouble())
        val list = mutableListOf<String>()
        tmpList.forEach { list.add(it.toString()) }
        list.add(0, "--")
        return list.toTypedArray()
    }

    private fun setClickEvents() {
        // Taps on the outer container or the close button dismiss the dialog.
        listOf(
            requireView().findViewById<LinearLayout>(R.id.containerMySize),
            requireView().findViewById<AppCompatImageView>(R.id.btnClose)
        ).forEach { it.setOnClickListener { dialog?.dismiss() } }

        // The card consumes its own clicks, so taps inside it hide the keyboard instead of
        // reaching the container's dismiss listener.
        requireView().findViewById<CardView>(R.id.cardViewMyCarte)
            .setOnClickListener { hideKeyboardFragment(this) }

        requireView().findViewById<Button>(R.id.btnSaveCarte)
            .setOnClickListener {
                // Blocks repeated saves while the request is in flight; the button is not
                // re-enabled here, since a result closes the dialog.
                it.isClickable = false

                // An untouched spinner yields the string "--", which is sent as is.
                val bust = requireView().findViewById<Spinner>(R.id.spinnerBustMySize)
                    .selectedItem.toString()

                val under = requireView().findViewById<Spinner>(R.id.spinnerUnderBustMySize)
                    .selectedItem.toString()

                val waist = requireView().findViewById<Spinner>(R.id.spinnerWaistMySize)
                    .selectedItem.toString()

                val hip = requireView().findViewById<Spinner>(R.id.spinnerHipMySize)
                    .selectedItem.toString()

                // Arguments are passed in the order bust, under, waist, hip; the remaining five
                // slots are null. sessionToken may itself be null.
                val mySize = TfMySize(viewModel.sessionToken.value, bust, under, waist, hip, null, null, null, null, null)
                viewModel.putMySize(mySize.encryptedString)
            }
    }

    companion object {

        /**
         * Bundle key written by newInstance and read back in initView.
         */
        private const val EXTRA_MY_SIZE = "extra_my_size"
        /**
         * Realm field matched against the current member id in setLocalData.
         */
        private const val PRIMARY_KEY_FIELD = "memberId"

        const val TAG = "MychutCarteMySizeFragment"
        /**
         * Applied as ListPopupWindow.height, which is in pixels.
         */
        const val SPINNER_HEIGHT = 500

        /**
         * Each pair bounds one spinner's list, both ends included, through getList.
         */
        const val BUST_BOT = 70
        const val BUST_TOP = 120
        const val UNDER_BOT = 55
        const val UNDER_TOP = 95
        const val HIP_BOT = 75
        const val HIP_TOP = 115
        const val WAIST_BOT = 50
        const val WAIST_TOP = 95

        const val MESSAGE_SAVE_CARTE_SUCCESS = "保存しました。"
        const val MESSAGE_SAVE_CARTE_FAILED = "エラー発生しました。"

        /**
         * mySize may be null. It is stored as a Serializable and read back with getSerializable in
         * initView.
         */
        fun newInstance(mySize: TfMySize?): MychutCarteMySizeFragment {
            val fragment = MychutCarteMySizeFragment()
            fragment.arguments = bundleOf(
                EXTRA_MY_SIZE to mySize
            )
            return fragment
        }
    }
}
