// Stand-in for the site's server, which can't be had here: serves the files of one folder over HTTP on
// the loopback address (404 for anything else). Compiled with the tests, which serve update APKs from it.
package id.web.xzm.gardadipa

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress

class SiteServer(folder: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val file = File(folder, exchange.requestURI.path)
            if (file.isFile) {
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, file.length())
                exchange.responseBody.use { file.inputStream().use { input -> input.copyTo(it) } }
            } else {
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1)
            }
            exchange.close()
        }
        start()
    }

    /** Where the folder is served, e.g. `http://127.0.0.1:41234`. */
    val url = "http://${server.address.address.hostAddress}:${server.address.port}"

    override fun close() = server.stop(0)
}
