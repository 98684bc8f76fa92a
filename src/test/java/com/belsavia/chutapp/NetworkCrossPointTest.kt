/*
 * Tests the CrossPoint calls behind login and My Chut against the stub server, at the level of the
 * view models. Login runs in three steps, each fed by the previous result: getKeys with a signing,
 * then getMemberId with the returned key pair, then getMemberInfo. The My Chut view model loads
 * the member card, then pages the order history. The failure test checks that a wrong signing or
 * an unknown id posts LOGIN_FAILED or HIDE_SOME_VIEW. With the server stopped, login posts
 * API_OR_NETWORK_FAILED, while the card call still posts HIDE_SOME_VIEW.
 */
package com.belsavia.chutapp

import com.belsavia.chutapp.NetworkParams.AOI
import com.belsavia.chutapp.eventbus.PromptEnums.*
import com.belsavia.chutapp.misc.md5
import com.belsavia.chutapp.network.NetworkCallsCrossPoint
import com.belsavia.chutapp.viewmodel.ViewModelLogin
import com.belsavia.chutapp.viewmodel.ViewModelMyChut
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class NetworkCrossPointTest {
    @get:Rule
    val posts = NetworkPosts()
    private val email = "aoi.kisaragi@example.com"
    private val password = "Kisaragi-2024"

    /** The signing that the login screen makes for getAppKey. */
    private fun loginSigning(email: String, password: String): String {
        // The md5 of the signing_email string, formatted with the normal constant params, the
        // email, the password and Key_CODE. Passing a different password gives a signing the
        // server rejects.
        val app = RuntimeEnvironment.getApplication()
        return md5(app.getString(R.string.signing_email, app.getString(R.string.cross_point_constant_params_normal),
            email, password, NetworkCallsCrossPoint.Key_CODE))
    }

    @Test
    fun loginKeysMemberIdAndMemberInfoComeFromCrossPoint() {
        val vm = ViewModelLogin()
        vm.getKeys(email, password, loginSigning(email, password))
        assertTrue(Phone.waitUntil { vm.loginKeyPair.value != null })
        // The key pair from getKeys is the input to getMemberId, so the steps cannot run in
        // another order.
        vm.getMemberId(vm.loginKeyPair.value!!.first, vm.loginKeyPair.value!!.second)
        assertTrue(Phone.waitUntil { vm.loginMemberId.value != null })
        assertEquals(AOI, vm.loginMemberId.value)
        vm.getMemberInfo(AOI)
        assertTrue(Phone.waitUntil { vm.memberDeets.value != null })
        assertEquals("如月 葵", vm.memberName.value)
        assertEquals(11, vm.memberDeets.value!!.currentRankId)
    }

    @Test
    fun memberCardAndOrderHistoryPagesComeFromCrossPoint() {
        val vm = ViewModelMyChut()
        vm.getMemberCardInfo(AOI)
        assertTrue(Phone.waitUntil { vm.membersCard.value != null })
        assertEquals("CH01234567", vm.membersCard.value!!.barcodeNumber)

        // updateOrderHistory takes the member from this live value, so it is set first.
        vm.memberId.value = AOI
        vm.updateOrderHistory()
        assertTrue(Phone.waitUntil { vm.orderDetailList.value!!.size == 10 })
        // Ten of 13 slips leaves a next page. After addOrderHistory brings the last three,
        // hasNextOrderHistory is false.
        assertTrue(vm.hasNextOrderHistory)
        vm.addOrderHistory()
        assertTrue(Phone.waitUntil { vm.orderDetailList.value!!.size == 13 })
        assertFalse(vm.hasNextOrderHistory)
        val dates = vm.orderDetailList.value!!.map { it.slipDate }
        // Paging keeps the slip dates newest first across both pages.
        assertEquals(dates.sortedDescending(), dates)
    }

    @Test
    fun wrongSigningAndFailuresReachTheirBranches() {
        // A signing of 32 zeros has the length of an md5 hex string but does not match, so the
        // server answers with a failure status.
        val bad = NetworkCallsCrossPoint.getMemberInfo(AOI, "0".repeat(32)).blockingFirst()
        assertEquals("failure", bad.response!!.successResult!!.statusCode)

        val login = ViewModelLogin()
        val myChut = ViewModelMyChut()
        posts.expect(listOf(LOGIN_FAILED), "wrong signing") { login.getKeys(email, password, loginSigning(email, "other")) }
        posts.expect(listOf(LOGIN_FAILED), "unknown keys") { login.getMemberId("k1", "k2") }
        posts.expect(listOf(LOGIN_FAILED), "unknown member") { login.getMemberInfo("999999999999") }
        // An unknown member card posts HIDE_SOME_VIEW, not LOGIN_FAILED as the login steps do.
        posts.expect(listOf(HIDE_SOME_VIEW), "unknown member card") { myChut.getMemberCardInfo("999999999999") }

        // From here on, each call fails to connect. Login calls post API_OR_NETWORK_FAILED, while
        // the card call posts HIDE_SOME_VIEW as it did for an unknown member.
        StubServer.stop()
        posts.expect(listOf(API_OR_NETWORK_FAILED), "no server, keys") { login.getKeys(email, password, loginSigning(email, password)) }
        posts.expect(listOf(API_OR_NETWORK_FAILED), "no server, member id") { login.getMemberId("k1", "k2") }
        posts.expect(listOf(API_OR_NETWORK_FAILED), "no server, member info") { login.getMemberInfo(AOI) }
        posts.expect(listOf(HIDE_SOME_VIEW), "no server, member card") { myChut.getMemberCardInfo(AOI) }
    }
}
