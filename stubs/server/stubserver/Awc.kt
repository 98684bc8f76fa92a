// Stand-in: part of the replacement server for the three back ends (Tf, CrossPoint, AWC), which can't be had.
// The AWC content API: GET, JSON with the app's field names as written (plain Gson): shops, news,
// news/{shortid} and contents/app/TopVisual.
package stubserver

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.text.SimpleDateFormat
import java.util.Date

object AwcHandler : HttpHandler {

    private val gson = GsonBuilder().disableHtmlEscaping().create()

    class NewsItem(val shortid: String, val publishAt: String, val title: String)
    class ShopRef(val id: String, val name: String)
    class NewsDetail(
        val shortid: String, val title: String, val publishAt: String, val content: String,
        val shops: List<ShopRef>, val usingTo: List<AwcRelatedItem>
    )
    class Images(val images: List<AwcTopVisual>)

    override fun handle(exchange: HttpExchange) = serve(exchange) {
        val path = exchange.requestURI.path.removePrefix("/awc/").trimEnd('/')
        if (exchange.requestMethod != "GET") {
            sendText(exchange, 405, "text/plain", "AWC takes GET")
        } else {
            val reply = synchronized(StubServer.lock) { answer(StubServer.state, path) }
            if (reply == null) {
                sendText(exchange, 404, "application/json", gson.toJson(mapOf("status" to "NOT_FOUND")))
            } else {
                sendText(exchange, 200, "application/json", gson.toJson(reply))
            }
        }
    }

    /** News whose publishAt has come, newest first. */
    private fun published(state: State): List<SeedNews> {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
        val now = Date()
        return state.seed.news
            .map { it to format.parse(it.publishAt) }
            .filter { !it.second.after(now) }
            .sortedByDescending { it.second }
            .map { it.first }
    }

    private fun answer(state: State, path: String): Any? {
        return when {
            // by area (the first tag's displayLevel), then by the shop's displayLevel
            path == "shops" -> StubServer.shopsReply ?: mapOf(
                "success" to true, "status" to "OK",
                "data" to state.seed.shops.sortedWith(compareBy(
                    { it.tags.firstOrNull()?.displayLevel ?: Int.MAX_VALUE }, { it.displayLevel ?: Int.MAX_VALUE }))
            )
            path == "news" -> {
                val news = published(state)
                mapOf("status" to "OK", "data" to news.map { NewsItem(it.shortid, it.publishAt, it.title) }, "remainder" to 0)
            }
            path.startsWith("news/") -> {
                val news = published(state).firstOrNull { it.shortid == path.removePrefix("news/") } ?: return null
                val shops = news.shopIds.mapNotNull { id -> state.seed.shops.firstOrNull { it.id == id } }
                    .map { ShopRef(it.id, it.name) }
                mapOf("status" to "OK", "data" to NewsDetail(news.shortid, news.title, news.publishAt, news.content, shops, news.usingTo))
            }
            path == "contents/app/TopVisual" -> mapOf(
                "success" to true, "status" to "OK", "statusCode" to 200,
                "data" to Images(state.seed.topVisuals.sortedBy { it.displayLevel ?: Int.MAX_VALUE })
            )
            else -> null
        }
    }
}
