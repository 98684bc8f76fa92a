/*
 * Shows one concierge room: a header with the shop image and names, phone and reservation actions,
 * and a scrolling message list. onCreate reads the session token from shared preferences and the
 * concierge id from the intent, builds an encrypted request and asks ViewModelRoom to load it.
 * Observers then fill the header and, once the header gives a userConciergeId, refresh the list
 * and store the latest send date in Realm. Between onStart and onStop, EventBus delivers
 * PromptEnums and PromptErrorCode events that dial the shop, open the reservation page or show
 * error prompts.
 */
package com.belsavia.chutapp.ui.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.belsavia.chutapp.R
import com.belsavia.chutapp.data.TfConciergeDetail
import com.belsavia.chutapp.data.TfConciergeMessageDetail
import com.belsavia.chutapp.data.TfConciergeRealm
import com.belsavia.chutapp.eventbus.PromptEnums
import com.belsavia.chutapp.eventbus.PromptErrorCode
import com.belsavia.chutapp.misc.ActivityLifecycleListener
import com.belsavia.chutapp.misc.burgerFlipper
import com.belsavia.chutapp.misc.chutSharedPrefs
import com.belsavia.chutapp.misc.encrypt
import com.belsavia.chutapp.misc.getBackArrow
import com.belsavia.chutapp.ui.adapters.MyChutConciergeMessageAdapter
import com.belsavia.chutapp.ui.fragments.PromptFragment
import com.belsavia.chutapp.ui.fragments.SimpleWebViewFragment
import com.belsavia.chutapp.viewmodel.GenericViewModelFactory
import com.belsavia.chutapp.viewmodel.ViewModelRoom
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_room.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RoomActivity : AppCompatActivity() {
    companion object {
        /**
         * getIntent stores the id as a String, and onCreate later converts it with toInt, so
         * callers must pass a numeric id for any data to load.
         */
        const val EXTRA_CONCIERGE_ID = "EXTRA_CONCIERGE_ID"

        @JvmStatic
        fun getIntent(context: Context, id: String) = Intent(context, RoomActivity::class.java).apply {
            putExtra(EXTRA_CONCIERGE_ID, id)
        }
    }

    /**
     * Lazy, so the view model is first fetched when onCreate uses it; the factory builds
     * ViewModelRoom with no arguments, and later lookups return the same instance.
     */
    val viewModel: ViewModelRoom by lazy {
        ViewModelProviders.of(this, GenericViewModelFactory { ViewModelRoom() })[ViewModelRoom::class.java]
    }

    /**
     * Refreshed by a tag lookup in both dialog helpers and cleared on DIALOG_OK.
     */
    private var dialogMessage: PromptFragment? = null
    /**
     * Set only by a WANT_TO_LOGOUT event and never reset here; while it is false,
     * checkPromptDialog and checkPromptCodeEnums ignore every event.
     */
    private var isWantToLogout = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A null or empty token or id skips the request below, leaving the header and list empty.
        val sessionToken = chutSharedPrefs(this).getString("sessionToken", null)
        val conciergeId = intent?.getStringExtra(EXTRA_CONCIERGE_ID)

        setContentView(R.layout.activity_room)
        lifecycle.addObserver(ActivityLifecycleListener("ROOM"))
        burgerFlipper(findViewById(R.id.ivToolbarHamburger), this, R.id.frameRoomSettings)

        //change image of toolbar view
        findViewById<ConstraintLayout>(R.id.includeToolbarRoomAct)
                .findViewById<ImageView>(R.id.ivToolbar).apply {
                    setImageDrawable(getDrawable(R.drawable.toolbar_background_room))
                }

        getBackArrow(this)?.apply {
            visibility = View.VISIBLE
            setOnClickListener { onBackPressed() }
        }

        //putUserConcierge-data
        if (!sessionToken.isNullOrEmpty() && !conciergeId.isNullOrEmpty()) {
            try {
                // toInt throws for a non-numeric id such as "abc"; the catch only logs it, so no
                // request is made. An id of "12" is formatted into the resource as the integer 12
                // before encryption.
                val urlForm = getString(R.string.put_user_concierge_id, sessionToken, conciergeId.toInt())
                viewModel.getConciergeMessageList(encrypt(urlForm))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // The adapter gets the view model, not a list, so updates are signalled below with
        // notifyDataSetChanged and no new data is passed in.
        val myChutConciergeMessageAdapter = MyChutConciergeMessageAdapter(viewModel, this)

        rvMessages.apply {
            layoutManager = LinearLayoutManager(this@RoomActivity)
            adapter = myChutConciergeMessageAdapter
        }


        viewModel.conciergeMessageTop.observe(this, Observer {
            it?.let { conciergeDetail ->
                updateRoomTopData(conciergeDetail)
                handleConciergeTop(conciergeDetail.tel, conciergeDetail.reservation)
                val userConciergeId = conciergeDetail.userConciergeId
                // The message observer is added only after a header arrives, because saving the
                // last send date needs the header's userConciergeId.
                viewModel.conciergeMessage.observe(this@RoomActivity, Observer {
                    it?.let { listMessage ->
                        myChutConciergeMessageAdapter.notifyDataSetChanged()
                        // An empty list still refreshes the adapter but skips the save and scroll;
                        // with 5 messages it scrolls to position 4, the newest.
                        if (listMessage.size > 0) {
                            updateLastSendDate(listMessage.last(), userConciergeId)
                            rvMessages?.scrollToPosition(listMessage.size - 1)
                        }
                    }
                })
            }
        })

        // A true value shows a titled prompt in the full-screen overlay frame; false does nothing.
        viewModel.isTokenExpired.observe(this, Observer { isExpired ->
            if (isExpired) {
                val errorMsg = getString(R.string.rooms_token_expired_message)
                val errorTitle = getString(R.string.rooms_token_expired_title)
                showErrorDialogWithTitle(errorMsg, errorTitle)
            }
        })
    }

    // stores the send date of the latest message for this concierge
    private fun updateLastSendDate(last: TfConciergeMessageDetail, conciergeId: String) {
        // The async transaction writes off the main thread. Each call builds a fresh object with
        // only userConciergeId and sendDate set, and insertOrUpdate writes it.
        viewModel.realm.executeTransactionAsync { realm ->
            val conciergeRealm = TfConciergeRealm().apply {
                this.userConciergeId = conciergeId
                this.sendDate = last.sendDate
            }
            realm.insertOrUpdate(conciergeRealm)
        }
    }

    /**
     * Picasso loads asynchronously and falls back to the app icon on failure; the catch covers
     * exceptions thrown during the call itself, such as an empty image URL.
     */
    private fun updateRoomTopData(data: TfConciergeDetail) {
        data.apply {
            try {
                Picasso.get()
                        .load(imageUrl)
                        .placeholder(R.drawable.icon_mychut)
                        .error(R.drawable.icon_mychut)
                        .into(ivRooms)
            } catch (e: Exception) {
                ivRooms.setImageResource(R.drawable.icon_mychut)
            }
            tvRoomsShopName.text = followShopName
            tvRoomsConciergeName.text = conciergeName
        }
    }

    //make connection to eventBus
    override fun onStart() {
        super.onStart()
        // The check keeps a second register call from throwing, since EventBus rejects registering
        // the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onStop() {
        super.onStop()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * checkLogout, checkPromptDialog and checkPromptConciergeTop all take PromptEnums, so each
     * such event reaches all three methods.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun checkLogout(promptEnums: PromptEnums) {
        if(promptEnums == PromptEnums.WANT_TO_LOGOUT)
            isWantToLogout = true
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun checkPromptDialog(enum: PromptEnums) {
        // With no logout in progress, the whole when block is skipped.
        if(isWantToLogout)
        when (enum) {
            PromptEnums.DIALOG_OK -> {
                // Only the cached reference is dropped; the dialog helpers look the fragment up
                // again by tag anyway.
                dialogMessage = null
            }

            PromptEnums.ACCESS_TOKEN_EXPIRED -> {
                showDialogMessage(getString(R.string.msg_error_access_token_expired))
            }

            PromptEnums.LOGOUT_FAILED -> {
                showDialogMessage(getString(R.string.msg_error_logout))
            }

            PromptEnums.SERVER_NOT_RESPONSE -> {
                showDialogMessage(getString(R.string.msg_error_no_result_code))
            }
            else -> {
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun checkPromptCodeEnums(prompt: PromptErrorCode) {
        if(isWantToLogout)
        // A null code shows nothing; otherwise the code is formatted into the invalid-token
        // message.
        prompt.code?.let {
            showDialogMessage(String.format(getString(R.string.msg_error_access_token_invalid), prompt.code))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun checkPromptConciergeTop(prompt: PromptEnums) {
        when (prompt) {
            PromptEnums.CALL_A_SHOP -> {
                val intent = Intent(Intent.ACTION_DIAL)
                // Reads the phone number from the latest header value, so a header must already
                // have loaded.
                val tel = viewModel.conciergeMessageTop.value!!.tel
                // All dashes are stripped from the formatted string, so a number such as
                // 03-1234-5678 is dialled as 0312345678.
                intent.data = Uri.parse(String.format(getString(R.string.rooms_tel, tel)).replace("-", ""))
                // If no app can handle ACTION_DIAL, the event is silently ignored.
                if (intent.resolveActivity(packageManager) != null)
                    startActivity(intent)
            }

            PromptEnums.MAKE_A_REZ -> {
                val reservation = viewModel.conciergeMessageTop.value!!.reservation
                // The reservation page replaces the contents of frameRoomSettings and goes on the
                // back stack, so Back returns to the room.
                supportFragmentManager.beginTransaction()
                        .addToBackStack("")
                        .replace(R.id.frameRoomSettings, SimpleWebViewFragment.newInstance(reservation))
                        .commit()
            }

            else -> {
            }
        }
    }

    private fun showDialogMessage(message: String) {
        // The tag lookup keeps a second prompt from stacking on one already shown; it shares the
        // "PromptFrag" tag with showErrorDialogWithTitle.
        dialogMessage = supportFragmentManager.findFragmentByTag("PromptFrag") as PromptFragment?
        if (dialogMessage == null) {
            supportFragmentManager.beginTransaction()
                    .addToBackStack("PromptFrag")
                    .add(R.id.constrain_item, PromptFragment.newInstance(false, message, getString(R.string.button_ok), null, PromptEnums.DIALOG_OK, null), "PromptFrag")
                    .commit()
            // Running the commit at once makes the new fragment findable by tag right away, so a
            // second event in the same pass does not add a duplicate.
            supportFragmentManager.executePendingTransactions()
        }
    }

    private fun handleConciergeTop(tel: String, reservation: String) {
        // A blank or whitespace-only number leaves the icon grey with no click listener set here.
        // Otherwise the click opens a confirm prompt that passes CALL_A_SHOP, the value
        // checkPromptConciergeTop acts on.
        if (!tel.isBlank()) {
            ivTel.setOnClickListener {
                supportFragmentManager.beginTransaction()
                        .addToBackStack("")
                        .add(R.id.frameRoomSettings,
                                PromptFragment.newInstance(true, tel, getString(R.string.rooms_call), getString(R.string.cancel_msg), PromptEnums.CALL_A_SHOP, null))
                        .commit()
            }
            ivTel.setImageDrawable(getDrawable(R.drawable.shop_phone_icon_rooms))
            tvTel.setTextColor(getColor(R.color.chutMain))
        } else {
            ivTel.setImageDrawable(getDrawable(R.drawable.rooms_phone_grey_icon))
            tvTel.setTextColor(getColor(R.color.chutDarkGrey))
        }

        // The same pattern as the phone action, with MAKE_A_REZ leading to the web view in
        // checkPromptConciergeTop.
        if (!reservation.isBlank()) {
            ivReservation.setOnClickListener {
                supportFragmentManager.beginTransaction()
                        .addToBackStack("")
                        .add(R.id.frameRoomSettings, PromptFragment.newInstance(true, getString(R.string.rooms_will_make_a_reservation), getString(R.string.rooms_make_a_reservation), getString(R.string.cancel_msg), PromptEnums.MAKE_A_REZ, null))
                        .commit()
            }
            ivReservation.setImageDrawable(getDrawable(R.drawable.shop_reservation_icon_rooms))
            tvReservation.setTextColor(getColor(R.color.chutMain))
        } else {
            ivReservation.setImageDrawable(getDrawable(R.drawable.rooms_reservation_grey_icon))
            tvReservation.setTextColor(getColor(R.color.chutDarkGrey))
        }

    }

    /**
     * Like showDialogMessage, but it adds a title and places the prompt in
     * frameRoomsEntireOverlay; the shared tag means only one of the two prompts shows at a time.
     */
    private fun showErrorDialogWithTitle(message: String, title: String) {
        dialogMessage = supportFragmentManager.findFragmentByTag("PromptFrag") as PromptFragment?
        if (dialogMessage == null) {
            supportFragmentManager.beginTransaction()
                    .addToBackStack("PromptFrag")
                    .add(R.id.frameRoomsEntireOverlay, PromptFragment.newInstance(false, message, getString(R.string.button_ok), null, PromptEnums.DIALOG_OK, null, title), "PromptFrag")
                    .commit()
            supportFragmentManager.executePendingTransactions()
        }
    }
}
