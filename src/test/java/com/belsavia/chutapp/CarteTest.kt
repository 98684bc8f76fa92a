/*
 * Robolectric tests that drive MychutActivity against StubServer. Each test resets the stub, logs
 * a member in through Phone, opens My Chut at the carte tab and waits until the view model's four
 * loads have values. Then it taps the carte's views and checks texts, visibility, started intents
 * and what the stub recorded. List rows and network replies arrive asynchronously, so the checks
 * poll with Phone.waitUntil. The companion's helpers are also used by ConciergeRoomTest.
 */
package com.belsavia.chutapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.belsavia.chutapp.data.CarteInfo
import com.belsavia.chutapp.misc.encrypt
import com.belsavia.chutapp.ui.activities.MychutActivity
import com.belsavia.chutapp.ui.fragments.MychutCarteFragment
import com.belsavia.chutapp.ui.fragments.SimpleWebViewFragment
import io.realm.Realm
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubserver.SeedFitting
import stubserver.StubServer
import java.io.File

/** The carte's My size sub-tab and the size editor, as a logged-in member opens them from My Chut. */
@RunWith(RobolectricTestRunner::class)
class CarteTest {

    @Before
    fun setUp() {
        // A reset before every test stops added fittings or saved sizes from leaking into later
        // tests. Inside a test, a reset also ends the member's login on the server, as the later
        // tests rely on.
        StubServer.reset()
    }

    @Test
    fun mySizeShowsProfileSizesLatestFittingAndLinks() {
        val act = openCarte()
        val carte = carteView(act)
        // Profile fields in this order: name, birthday, personal color, bone analysis, body type
        // and the two bra sizes.
        assertEquals(
            listOf("如月 葵", "1992/05/20", "スプリング", "ストレート", "Aタイプ", "C70", "B70"),
            listOf(R.id.nameTextView, R.id.birthdayTextView, R.id.personalColorTextView, R.id.boneAnalysisTextView,
                R.id.bodyTypeTextView, R.id.braRegularTextView, R.id.braDressEasyTextView).map { text(carte, it) })
        // The newest fitting is shown: bust, under, waist, hip, date as MM.dd, and store.
        assertEquals(listOf("85.0", "70.0", "64.0", "90.0", "07.15", "ストア渋谷"), fitting(carte))

        // Counseling history: newest first, the first entry open; a tap on the other opens it too.
        val history = carte.findViewById<RecyclerView>(R.id.rvCounselingDate)
        // A row counts as open when its expanded layout is visible.
        fun opened() = rows(history).map { it.findViewById<View>(R.id.expandedLayoutView).visibility == View.VISIBLE }
        assertTrue(Phone.waitUntil { rows(history).size == 2 }) // the list adapter diffs off the main thread
        assertEquals(listOf("07.15", "03.01"), rows(history).map { text(it, R.id.dateTextView) })
        // Only the newest entry starts open.
        assertEquals(listOf(true, false), opened())
        rows(history)[1].findViewById<View>(R.id.expandConciergeClickView).performClick()
        // Opening the second entry leaves the first one open too.
        assertTrue(Phone.waitUntil { opened() == listOf(true, true) })
        assertEquals("バスト 84.5 / アンダー 70.0", text(rows(history)[1], R.id.bustAndUnderTextView))
        // With only two entries, the "show more" control is hidden.
        assertEquals(View.GONE, carte.findViewById<View>(R.id.showMoreLayout).visibility)

        // Links: the web pages open in the in-app browser, "measure again" in the phone's browser.
        mapOf(R.id.editProfileClickView to R.string.url_edit_account,
            R.id.fittingOnlineConsultation to R.string.url_online_reservation_list,
            R.id.fittingShopConsultation to R.string.url_shop_reservation_list).forEach { (view, url) ->
            carte.findViewById<View>(view).performClick()
            // Each link opens a SimpleWebViewFragment in the overlay container; its BUNDLE_URL
            // argument identifies the page.
            assertTrue(Phone.waitUntil { webUrl(act, R.id.frameMychutEntireOverlay) == act.getString(url) })
            // Back must close the overlay before the next link is tapped, so each entry starts
            // from the bare carte.
            act.onBackPressed()
            assertTrue(Phone.waitUntil { webUrl(act, R.id.frameMychutEntireOverlay) == null })
        }
        carte.findViewById<View>(R.id.measureAgainView).performClick()
        // The phone's browser is checked through the intent it receives: ACTION_VIEW with the URL
        // as data.
        val browser = Phone.nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(act.getString(R.string.url_measure_again), browser.dataString)
    }

    @Test
    fun fittingArrowsStopAtTheOldestAndComeBackToTheNewest() {
        val carte = carteView(openCarte())
        val older = carte.findViewById<View>(R.id.leftFittingArrowLayout)
        val newer = carte.findViewById<View>(R.id.rightFittingArrowLayout)
        // At the newest fitting, only the arrow to older fittings shows.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(older.visibility, newer.visibility))

        // This member has two fittings, 07.15 and 03.01, so one step reaches the oldest.
        older.performClick()
        assertEquals(listOf("84.5", "70.0", "64.5", "90.0", "03.01", "ストア渋谷"), fitting(carte))
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(older.visibility, newer.visibility))
        // A second tap (a quick double tap) at the oldest fitting goes nowhere.
        older.performClick()
        // Still at the oldest; only the arrow to newer fittings shows.
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(older.visibility, newer.visibility))

        newer.performClick()
        // One step forward gives the same values as the first screen.
        assertEquals(listOf("85.0", "70.0", "64.0", "90.0", "07.15", "ストア渋谷"), fitting(carte))
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(older.visibility, newer.visibility))
    }

    @Test
    fun counselingHistoryShowsFourThenMore() {
        // This member has five counseling entries; the list shows four until "show more" is
        // tapped.
        val carte = carteView(openCarte("100000000002", "七瀬 蓮"))
        val list = carte.findViewById<RecyclerView>(R.id.rvCounselingDate)
        assertTrue(Phone.waitUntil { rows(list).size == 4 })
        assertEquals("06.01", text(rows(list)[0], R.id.dateTextView))
        carte.findViewById<View>(R.id.showMoreLayout).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        assertTrue(Phone.waitUntil { rows(list).size == 5 })
        // The fifth entry, the oldest, is added at the end.
        assertEquals("04.08", text(rows(list)[4], R.id.dateTextView))
        // Once every entry shows, the control hides.
        assertEquals(View.GONE, carte.findViewById<View>(R.id.showMoreLayout).visibility)
    }

    @Test
    fun aNewVisitWithoutMemoShowsNoMemo() {
        val act = openCarte()
        val history = carteView(act).findViewById<RecyclerView>(R.id.rvCounselingDate)
        assertTrue(Phone.waitUntil { rows(history).size == 2 })
        // The current newest visit has a memo.
        assertEquals("前回からサイズ変化なし。", text(rows(history)[0], R.id.commentTextView))
        // A visit with no memo is recorded and the history is loaded again.
        StubServer.editSeed { seed -> seed.members.first { it.memberId == "100000000001" }.fittings += SeedFitting().apply {
            // The new fitting sets no memo. Its date, 09-07, is newer than 07.15, so it should
            // sort first.
            id = "7003"; visitDate = "2024-09-07 12:00:00"; conciergeCode = 240101; bust = "85.0"; under = "70.0"; west = "64.0"; hip = "90.0" } }
        // The reload is called on the view model directly, with the token JSON filled from the
        // live session token and encrypted.
        act.viewModel.getCounselingDateList(act.getString(R.string.token_only_json, act.viewModel.sessionToken.value).encrypt())
        assertTrue(Phone.waitUntil { rows(history).size == 3 })
        assertEquals("09.07", text(rows(history)[0], R.id.dateTextView))
        // A visit without a memo hides the comment view instead of showing it empty.
        assertEquals(View.GONE, rows(history)[0].findViewById<View>(R.id.commentTextView).visibility)
    }

    @Test
    fun leavingRightAfterTheConciergeListComesIsSafe() {
        val act = openCarte()
        // The current value is kept so the loop can spot, by identity, when a new list object
        // arrives.
        val before = act.viewModel.realmConcierges.value
        // The list loads again (as after a QR registration); task by task until its Realm write has started,
        // then the member leaves at once.
        act.viewModel.getConciergeList(act.getString(R.string.token_only_json, act.viewModel.sessionToken.value).encrypt())
        // Running the main looper one task at a time stops the test right as the Realm write
        // starts, instead of draining all queued work.
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 10_000
        // The loop ends when realmConcierges holds a new object or when 10 seconds have passed.
        while (act.viewModel.realmConcierges.value === before && System.currentTimeMillis() < end)
            if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
        // The test makes no assertions; it passes if pausing, stopping and destroying the screen
        // mid-write, and the work after that, throw nothing.
        screen.pause().stop().destroy()
        Phone.run(1)
    }

    @Test
    fun pickedProfilePhotoIsKeptAndShown() {
        val act = openCarte()
        val photo = carteView(act).findViewById<ImageView>(R.id.userImage)
        photo.performClick()
        // A tap on the photo asks the system for any image through ACTION_GET_CONTENT.
        val pick = Phone.nextStarted()!!
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertEquals("image/*", pick.type)

        // An 8×8 PNG in the cache folder serves as the picked file.
        val picked = File(act.cacheDir, "picked.png")
        picked.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Delivers the pick result with the file's URI as its data.
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))

        // The app keeps the picture at this fixed path under filesDir.
        val kept = File(act.filesDir, "profile_images/current_user_image")
        // Waits for the copy and for the image view to show an 8-pixel-wide bitmap.
        assertTrue(Phone.waitUntil { kept.exists() && (photo.drawable as? BitmapDrawable)?.bitmap?.width == 8 })
        // The kept file matches the picked one byte for byte, so it was copied, not re-encoded.
        assertArrayEquals(picked.readBytes(), kept.readBytes())
    }

    @Test
    fun editMySizeSavesTheChosenSizesAndShowsTheOutcome() {
        val act = openCarte()
        var editor = openSizeEditor(act)
        // The editor opens on the newest fitting's sizes.
        assertEquals(listOf("85.0", "70.0", "64.0", "90.0"), sizes(editor))
        val bust = editor.requireView().findViewById<Spinner>(R.id.spinnerBustMySize)
        // Finds the position of "86.5" rather than assuming an index; first throws if no item
        // matches.
        bust.setSelection((0 until bust.count).first { bust.getItemAtPosition(it) == "86.5" })
        editor.requireView().findViewById<View>(R.id.btnSaveCarte).performClick()
        assertTrue(Phone.waitUntil { ShadowToast.getTextOfLatestToast() == "保存しました。" })
        // The stub stores what the app sent under its own keys, including "west": the bust changed
        // and the rest stayed the same.
        assertEquals(mapOf("bust" to "86.5", "under" to "70.0", "west" to "64.0", "hip" to "90.0"),
            StubServer.userSizesOf("100000000001"))
        // A successful save closes the dialog.
        assertTrue(Phone.waitUntil { editor.dialog == null })

        // Opened again, it shows what was saved; a save the server refuses says so.
        editor = openSizeEditor(act)
        // Opened again, it shows the saved bust of 86.5.
        assertEquals(listOf("86.5", "70.0", "64.0", "90.0"), sizes(editor))
        // The app goes to the background before the answer comes.
        StubServer.reset()
        editor.requireView().findViewById<View>(R.id.btnSaveCarte).performClick()
        // The activity pauses, saves its state and stops before the reply arrives, so the error
        // toast and the dismissal happen after the state is saved.
        screen.pause().saveInstanceState(Bundle()).stop()
        assertTrue(Phone.waitUntil { ShadowToast.getTextOfLatestToast() == "エラー発生しました。" })
        // The editor is still removed, even with the state already saved.
        assertTrue(Phone.waitUntil { !editor.isAdded })
    }

    @Test
    fun sizeEditorWithoutServerSizesShowsTheMembersOwnLocalCarte() {
        // Sizes kept on the phone for this member and for another whose number contains this one's.
        Realm.getDefaultInstance().insertOrUpdate(listOf(
            CarteInfo().apply { memberId = "1000000000037"; bust = "80.0"; under = "65.0"; waist = "60.0"; hip = "85.0" },
            CarteInfo().apply { memberId = "100000000003"; bust = "75.0"; under = "60.0"; waist = "58.0"; hip = "82.0" }))
        // Member 100000000003 has no sizes on the server, so the editor reads Realm. The id
        // 1000000000037 contains this one and must not be matched.
        val editor = openSizeEditor(openCarte("100000000003", "橘 澪"))
        // These are the 100000000003 record's values, not the other record's 80.0/65.0/60.0/85.0.
        assertEquals(listOf("75.0", "60.0", "58.0", "82.0"), sizes(editor))
    }

    /**
     * Taps the edit control and waits until the fragment tagged MychutCarteMySizeFragment has a
     * view.
     */
    private fun openSizeEditor(act: FragmentActivity): DialogFragment {
        carteView(act).findViewById<View>(R.id.editMySizeClickView).performClick()
        var editor: DialogFragment? = null
        assertTrue(Phone.waitUntil {
            // The lambda sets the outer var, so the fragment found is kept once the wait succeeds.
            editor = act.supportFragmentManager.findFragmentByTag("MychutCarteMySizeFragment") as DialogFragment?
            editor?.view != null
        })
        return editor!!
    }

    /**
     * The spinners' selected items as strings, in the order bust, under, waist, hip.
     */
    private fun sizes(editor: DialogFragment) =
        listOf(R.id.spinnerBustMySize, R.id.spinnerUnderBustMySize, R.id.spinnerWaistMySize, R.id.spinnerHipMySize)
            .map { editor.requireView().findViewById<Spinner>(it).selectedItem.toString() }

    companion object {
        /**
         * Set by every openCarte call, each of which replaces it. Tests that pause or destroy the
         * screen use it, so they must call openCarte first.
         */
        lateinit var screen: ActivityController<MychutActivity>

        /** My Chut opened at the carte tab (as a push or message to "carte" opens it), once its loads have answered. */
        fun openCarte(memberId: String = "100000000001", name: String = "如月 葵"): MychutActivity {
            // The member is logged in before the screen starts, so its loads run as that member.
            Phone.logIn(memberId, name)
            // EXTRA_POSITION 2 opens My Chut at the carte tab.
            screen = Phone.launch(MychutActivity::class.java, Intent().putExtra(MychutActivity.EXTRA_POSITION, 2))
            val act = screen.get()
            // All four must be non-null: the member's card, counseling list, size data and
            // concierges. The first argument sets a longer wait limit.
            assertTrue(Phone.waitUntil(20) {
                act.viewModel.run { membersCard.value != null && counselingDataList.value != null && mySizeSalon.value != null && concierges.value != null }
            })
            return act
        }

        /**
         * The first MychutCarteFragment among the activity's fragments; first throws if there is
         * none, and requireView throws if it has no view yet.
         */
        fun carteView(act: FragmentActivity): View =
            act.supportFragmentManager.fragments.first { it is MychutCarteFragment }.requireView()

        fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

        fun rows(list: RecyclerView): List<View> {
            // A wait whose condition is already true, run so pending work can settle before the
            // rows are read.
            Phone.waitUntil { true }
            // Positions without a bound view holder, such as rows off screen, are skipped, so the
            // result can be shorter than itemCount.
            return (0 until (list.adapter?.itemCount ?: 0)).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }
        }

        /** The url of the in-app browser shown in a container. */
        fun webUrl(act: FragmentActivity, container: Int): String? =
            (act.supportFragmentManager.findFragmentById(container) as? SimpleWebViewFragment)?.arguments?.getString("BUNDLE_URL")

        /**
         * The fitting panel's six values: four sizes, then visit date and store.
         */
        private fun fitting(carte: View) = listOf(R.id.bustSizeTextView, R.id.underSizeTextView, R.id.waistSizeTextView,
            R.id.hipSizeTextView, R.id.lastConsultationDate, R.id.lastConsultationStore).map { text(carte, it) }
    }
}
