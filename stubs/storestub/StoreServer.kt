// Stand-in for the app store's details pages that AppScanner reads (that server can't be reached
// here); see README. Serves /store/apps/details?id=PACKAGE on 127.0.0.1 from the data its caller
// gives it, and 404 for a package it does not know.
package storestub

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

class StoreServer {
    /** What the store knows of one package: its category link and its current version. */
    class Listing(val categoryLink: String, val version: String)

    val listings = HashMap<String, Listing>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The address to give AppScanner.storeUrl. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/store/apps/details") { exchange ->
            val id = (exchange.requestURI.rawQuery ?: "").split("&")
                .firstOrNull { it.startsWith("id=") }?.let { URLDecoder.decode(it.substring(3), "UTF-8") }
            val listing = synchronized(listings) { listings[id] }
            val body = (if (listing == null) "<html><body>Not found</body></html>" else page(listing)).toByteArray()
            exchange.sendResponseHeaders(if (listing == null) 404 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }

    private fun page(listing: Listing): String {
        val fields = listOf("Updated", "Size", "Installs", "Rating", "Requires", "Content", "Permissions")
            .joinToString("") { "<div class=\"hAyfc\"><span class=\"htlgb\">$it</span></div>" }
        return "<html><body><a itemprop=\"genre\" href=\"${listing.categoryLink}\">genre</a>$fields" +
            "<div class=\"hAyfc\"><span class=\"htlgb\">${listing.version}</span></div></body></html>"
    }

    fun start(): StoreServer = apply { server.start() }

    fun stop() = server.stop(0)
}
