/*
 * Robolectric tests of the concierge side of My Chut, built on CarteTest's companion helpers.
 * openConcierges opens the carte and switches to the Concierge sub-tab. openRoom starts
 * RoomActivity from the single list row. answerPrompt taps a room control and accepts its prompt.
 * TfConciergeRealm records in Realm keep a send date per concierge, and the badge checks depend on
 * that date. Every test starts from a StubServer reset; a reset during a test ends the login on
 * the server.
 */
package com.belsavia.chutapp

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.belsavia.chutapp.CarteTest.Companion.carteView
import com.belsavia.chutapp.CarteTest.Companion.openCarte
import com.belsavia.chutapp.CarteTest.Companion.rows
import com.belsavia.chutapp.CarteTest.Companion.text
import com.belsavia.chutapp.CarteTest.Companion.webUrl
import com.belsavia.chutapp.data.TfConciergeRealm
import com.belsavia.chutapp.ui.activities.MychutActivity
import com.belsavia.chutapp.ui.activities.QRCaptureActivity
import com.belsavia.chutapp.ui.activities.RoomActivity
import io.realm.Realm
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/** The carte's Concierge sub-tab, adding a concierge by QR code, and the concierge room. */
@RunWith(RobolectricTestRunner::class)
class ConciergeRoomTest {

    /**
     * The default member that openCarte logs in; the stub's concierge codes are checked for this
     * id.
     */
    private val member = "100000000001"

    @Before
    fun setUp() {
        // Restores the stub's seed and login before every test.
        StubServer.reset()
    }

    @Test
    fun conciergeListMarksNewMessagesAndOpensTheRoom() {
        // An earlier visit kept the first message's date; the concierge has written again since.
        Realm.getDefaultInstance().insertOrUpdate(TfConciergeRealm().apply {
            // 501 is the id the room intent must carry below.
            userConciergeId = "501"
            // A kept date older than the concierge's latest message, so the row should show a
            // badge.
            sendDate = "2024-03-01 12:00:00"
        })
        val act = openConcierges()
        val row = conciergeRows(act).single()
        // The send date as yyyy.MM.dd, then shop name and concierge name.
        assertEquals(listOf("2024.09.02", "ストア渋谷", "春野 ひかり"),
            listOf(R.id.tvConciergeSendDate, R.id.tvConciergeShopName, R.id.tvConciergeName).map { text(row, it) })
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.ivBadge).visibility)
        // served() tells the downloaded 64-pixel picture from the app's 48-pixel icon.
        assertTrue(Phone.waitUntil { served(row.findViewById(R.id.ivConcierge)) })

        row.findViewById<View>(R.id.layoutConcierge).performClick()
        // The room is checked through the intent that was started: its class and the concierge id.
        val room = Phone.nextStarted()!!
        assertEquals(RoomActivity::class.java.name, room.component!!.className)
        assertEquals("501", room.getStringExtra(RoomActivity.EXTRA_CONCIERGE_ID))
        // The badge clears as soon as the room opens.
        assertEquals(View.GONE, row.findViewById<View>(R.id.ivBadge).visibility)

        // Seen once, the concierge has no badge when My Chut opens again.
        val again = openConcierges()
        // A second openConcierges launches a new screen; the date now kept in Realm means no
        // badge.
        assertEquals(View.GONE, conciergeRows(again).single().findViewById<View>(R.id.ivBadge).visibility)
    }

    @Test
    fun scannedQrCodeRegistersTheConciergeAndReloadsTheList() {
        val act = openConcierges()
        carteView(act).findViewById<View>(R.id.btnConciergeAdd).performClick()
        // Android asks for the camera and the member allows it.
        val ask = shadowOf(act).lastRequestedPermission
        // The camera is the only permission requested.
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), ask.requestedPermissions)
        shadowOf(act.application).grantPermissions(Manifest.permission.CAMERA)
        // The result callback is called directly; Robolectric doesn't answer permission requests
        // by itself.
        act.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        val scan = Phone.nextStarted()!!
        assertEquals(QRCaptureActivity::class.java.name, scan.component!!.className)
        // The scan result carries the concierge code as text.
        shadowOf(act).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(QRCaptureActivity.EXTRA_QR_RESULT, "240102"))

        // After registering, the list reloads and shows both concierges.
        assertTrue(Phone.waitUntil { conciergeRows(act).size == 2 })
        // The stub now holds both codes for the member.
        assertEquals(listOf(240101, 240102), StubServer.conciergeCodesOf(member).sorted())
        // The newly added concierge is listed above the existing one.
        assertEquals(listOf("秋山 しずく", "春野 ひかり"), conciergeRows(act).map { text(it, R.id.tvConciergeName) })
    }

    @Test
    fun unusableQrCodesShowTheirDialogs() {
        // Granted in advance, so each tap below goes straight to the scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val act = openConcierges()
        /** Scans with the given outcome; returns the title of the dialog shown, after closing it. */
        fun scan(resultCode: Int, code: String?): String {
            carteView(act).findViewById<View>(R.id.btnConciergeAdd).performClick()
            val scan = Phone.nextStarted()!!
            shadowOf(act).receiveResult(scan, resultCode, code?.let { Intent().putExtra(QRCaptureActivity.EXTRA_QR_RESULT, it) })
            // Every outcome shows a dialog tagged PromptFrag.
            assertTrue(Phone.waitUntil { act.supportFragmentManager.findFragmentByTag("PromptFrag")?.view != null })
            val prompt = act.supportFragmentManager.findFragmentByTag("PromptFrag")!!.requireView()
            // Yes closes the dialog; the wait below makes sure it is gone before the next scan
            // looks for a new one.
            prompt.findViewById<View>(R.id.tvPromptFragYes).performClick()
            assertTrue(Phone.waitUntil { act.supportFragmentManager.findFragmentByTag("PromptFrag") == null })
            // The title is read from the view kept before the dialog closed.
            return text(prompt, R.id.tvPrompFragTitle)
        }

        // The scanner returned no data: "can't read".
        assertEquals(act.getString(R.string.qr_can_not_read_title), scan(QRCaptureActivity.RESULT_CODE_QR_NO_DATA, null))
        // A URL is not a concierge code: "invalid data".
        assertEquals(act.getString(R.string.qr_invalid_data_title), scan(Activity.RESULT_OK, "https://example.com/"))
        // A well-formed code the stub doesn't know: "concierge doesn't exist".
        assertEquals(act.getString(R.string.qr_concierge_not_exist_title), scan(Activity.RESULT_OK, "999999"))
        StubServer.reset() // the login has expired on the server
        // A known code still fails once the login has expired.
        assertEquals(act.getString(R.string.qr_register_concierge_failure_title), scan(Activity.RESULT_OK, "240102"))
        // None of the failed scans registered anything; only the seeded code remains.
        assertEquals(listOf(240101), StubServer.conciergeCodesOf(member))
    }

    @Test
    fun roomShowsTheConversationAndOffersCallAndReservation() {
        val list = openConcierges()
        // The concierge writes again after the list was loaded.
        StubServer.addConciergeMessage(240101, "9003", "ご来店お待ちしています。", "2024-10-01 09:00:00")
        // The room loads its messages when it opens, so it includes the one added after the list
        // loaded.
        val room = openRoom(list)
        val messages = room.findViewById<RecyclerView>(R.id.rvMessages)
        // Three messages, and the room's picture must have come from the server.
        assertTrue(Phone.waitUntil { messages.adapter!!.itemCount == 3 && served(room.findViewById(R.id.ivRooms)) })
        assertEquals("ストア渋谷", text(room.window.decorView, R.id.tvRoomsShopName))
        assertEquals("春野 ひかり", text(room.window.decorView, R.id.tvRoomsConciergeName))
        /** A message row as shown: date, text, whether a picture shows, the link shown (or null). */
        fun message(i: Int): List<Any?> {
            // Scrolls first so the row gets bound; rows() skips unbound positions.
            messages.scrollToPosition(i)
            // single throws unless exactly one bound row sits at position i.
            val row = rows(messages).single { messages.getChildAdapterPosition(it) == i }
            val link = row.findViewById<TextView>(R.id.text_view_link_message_detail)
            // The link entry is null when the link view is hidden.
            return listOf(text(row, R.id.text_view_time), text(row, R.id.text_view_message_detail),
                row.findViewById<View>(R.id.image_message_detail).visibility == View.VISIBLE,
                link.text.toString().takeIf { link.visibility == View.VISIBLE })
        }
        // The oldest message comes first; it has no picture and no link.
        assertEquals(listOf("2024.03.01", "ご登録ありがとうございます。担当の春野です。", false, null), message(0))
        // The second message has a picture and a link.
        assertEquals(listOf("2024.09.02", "新作が入荷しました。", true, "https://example.com/news/n0001"), message(1))
        // The latest message's date is kept, so the list shows no badge for it.
        assertEquals("2024-10-01 09:00:00", Realm.getDefaultInstance().where(TfConciergeRealm::class.java)
            .equalTo("userConciergeId", "501").findFirst()!!.sendDate)

        // The link opens in the room's in-app browser overlay, and back closes it.
        rows(messages).single { messages.getChildAdapterPosition(it) == 1 }.findViewById<View>(R.id.text_view_link_message_detail).performClick()
        assertTrue(Phone.waitUntil { webUrl(room, R.id.frameRoomsEntireOverlay) == "https://example.com/news/n0001" })
        room.onBackPressed()
        assertTrue(Phone.waitUntil { webUrl(room, R.id.frameRoomsEntireOverlay) == null })

        // Call the shop: the prompt names the number; yes opens the dialer on it.
        shadowOf(room.packageManager).run {
            // A dialer activity registered for ACTION_DIAL on tel: URIs, so the dial intent has an
            // activity to go to.
            val dialer = ComponentName("com.example.dialer", "com.example.dialer.Dial")
            addActivityIfNotPresent(dialer)
            addIntentFilterForActivity(dialer, IntentFilter(Intent.ACTION_DIAL).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("tel") })
        }
        // The prompt shows the number with hyphens; the dial URI holds digits only.
        assertEquals("03-0000-0101", answerPrompt(room, R.id.ivTel))
        val dial = Phone.nextStarted()!!
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:0300000101", dial.dataString)

        // Make a reservation: yes opens the shop's reservation page in the in-app browser.
        assertEquals(room.getString(R.string.rooms_will_make_a_reservation), answerPrompt(room, R.id.ivReservation))
        // The reservation page opens in frameRoomSettings, the same container the prompt used.
        assertTrue(Phone.waitUntil { webUrl(room, R.id.frameRoomSettings) == "https://example.com/reserve/2101" })
    }

    @Test
    fun roomWithAnExpiredLoginSaysSo() {
        val act = openConcierges()
        StubServer.reset() // the login has expired on the server
        // The list was loaded before the reset, so the room is opened with an expired login.
        val room = openRoom(act)
        // The room's own load is refused, and its expired-login prompt appears.
        assertTrue(Phone.waitUntil { room.supportFragmentManager.findFragmentByTag("PromptFrag")?.view != null })
        val prompt = room.supportFragmentManager.findFragmentByTag("PromptFrag")!!.requireView()
        assertEquals(room.getString(R.string.rooms_token_expired_title), text(prompt, R.id.tvPrompFragTitle))
        // Both the title and the body come from the expired-login strings.
        assertEquals(room.getString(R.string.rooms_token_expired_message), text(prompt, R.id.tvPrompFragBody))
    }

    /** My Chut's carte at the Concierge sub-tab, the list loaded. */
    private fun openConcierges(): MychutActivity {
        val act = openCarte()
        // Switches to the Concierge sub-tab and waits for at least one row.
        carteView(act).findViewById<View>(R.id.tvConcierge).performClick()
        assertTrue(Phone.waitUntil { conciergeRows(act).isNotEmpty() })
        return act
    }

    /**
     * Bound rows of the concierge list inside the carte fragment.
     */
    private fun conciergeRows(act: FragmentActivity) = rows(carteView(act).findViewById(R.id.rvConcierges))

    /** The room of the member's concierge, opened from the list. */
    private fun openRoom(act: FragmentActivity = openConcierges()): RoomActivity {
        // single: the default member has exactly one concierge.
        conciergeRows(act).single().findViewById<View>(R.id.layoutConcierge).performClick()
        // Starts the intent the list started, as a running RoomActivity.
        return Phone.start(Phone.nextStarted()!!) as RoomActivity
    }

    /** Taps a view that asks first; answers yes and returns what was asked. */
    private fun answerPrompt(room: RoomActivity, view: Int): String {
        room.findViewById<View>(view).performClick()
        // The prompt appears as a fragment in frameRoomSettings.
        assertTrue(Phone.waitUntil { room.supportFragmentManager.findFragmentById(R.id.frameRoomSettings)?.view != null })
        val prompt = room.supportFragmentManager.findFragmentById(R.id.frameRoomSettings)!!.requireView()
        // The body is read before yes is tapped, while the prompt still shows.
        val asked = text(prompt, R.id.tvPrompFragBody)
        prompt.findViewById<TextView>(R.id.tvPromptFragYes).performClick()
        return asked
    }

    /** True once an image view shows a picture from the server (64 px), not the app's 48 px icon. */
    private fun served(view: ImageView) = (view.drawable as? BitmapDrawable)?.bitmap?.width == 64
}
