/*
 * Tests shop and topics loading against the stub server through the shop, simple shop and topics
 * view models. The posts rule checks which prompt events a call posts when the server is stopped.
 */
package com.belsavia.chutapp

import com.belsavia.chutapp.eventbus.PromptEnums.HIDE_SOME_VIEW
import com.belsavia.chutapp.viewmodel.ViewModelShop
import com.belsavia.chutapp.viewmodel.ViewModelShopSimple
import com.belsavia.chutapp.viewmodel.ViewModelTopics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class NetworkAwcTest {
    @get:Rule
    val posts = NetworkPosts()

    @Test
    fun shopsAreGroupedIntoAreasWithoutUnpublishedOnes() {
        val vm = ViewModelShop()
        vm.getAllShops()
        // Waits for the grouped list, the last of the three lists checked here.
        assertTrue(Phone.waitUntil { vm.listShopsByArea.value!!.isNotEmpty() })
        assertEquals(listOf("2101", "2102", "2103"), vm.listAllShops.value!!.map { it.id })
        assertEquals(listOf(1 to "kanto", 2 to "kansai"), vm.listAllAreas.value)
        // Each area is paired with the ids of its shops, in the same order as the area list.
        assertEquals(listOf(1 to listOf("2101", "2102"), 2 to listOf("2103")),
            vm.listShopsByArea.value!!.map { (area, shops) -> area to shops.map { it.id } })
    }

    @Test
    fun shopListKeepsTheTfShopsThatArePublished() {
        val vm = ViewModelShopSimple()
        vm.getShopList()
        assertTrue(Phone.waitUntil { vm.listAllShops.value!!.isNotEmpty() })
        assertEquals(listOf("2101", "2102", "2103"), vm.listAllShops.value!!.map { it.apparelShopId })
    }

    @Test
    fun topicsGetContentsNewsNoticeAndNewsDetail() {
        val vm = ViewModelTopics()
        // ViewModelTopics loads contents, news and notice as soon as it is built, since nothing
        // else is called before this wait.
        assertTrue(Phone.waitUntil {
            vm.specialContentsList.value!!.isNotEmpty() && vm.listNewsItems.value!!.isNotEmpty() && vm.specialNotice.value != null
        })
        assertEquals(listOf("tv01", "tv02", "tv03"), vm.specialContentsList.value!!.map { it.id })
        assertEquals(listOf("n0001", "n0002", "n0003"), vm.listNewsItems.value!!.map { it.shortId })
        assertEquals("findshop", vm.specialNotice.value!!.topSpecialInfo!!.target_url)
        vm.getNewsDetailedItem("n0001")
        assertTrue(Phone.waitUntil { vm.currentNewsItemDetail.value != null })
        // The news detail is requested separately, by the short id of a news item.
        assertEquals(2, vm.currentNewsItemDetail.value!!.shops.size)
        assertEquals("6500", vm.currentNewsItemDetail.value!!.usingTo[0].sellPrice)
    }

    @Test
    fun transportFailuresHideTheLoadingViews() {
        // With the server stopped, both the shop load and the topics constructor post
        // HIDE_SOME_VIEW.
        StubServer.stop()
        posts.expect(listOf(HIDE_SOME_VIEW), "shops") { ViewModelShop().getAllShops() }
        posts.expect(listOf(HIDE_SOME_VIEW), "news") { ViewModelTopics() }
    }
}
