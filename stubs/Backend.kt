// Stand-in for the app's backend, which is not part of this code: a small HTTP server on the JDK's
// com.sun.net.httpserver serving the endpoints that the settings screen calls. It keeps accounts and
// texts in memory, starts from backend-data.json beside it, and its callers can add their own.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONObject

class Backend(port: Int, data: JSONObject = JSONObject(File("stubs/backend-data.json").readText())) {
    /** Accounts by e-mail: email, password, fullName, contactPermission. */
    val accounts = mutableMapOf<String, JSONObject>()

    /** Texts by path: /texts/{name} and /contracts/{type}. */
    val texts = mutableMapOf<String, String>()

    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)

    init {
        val list = data.getJSONArray("accounts")
        for (i in 0 until list.length()) list.getJSONObject(i).let { accounts[it.getString("email")] = it }
        for (section in listOf("texts", "contracts")) {
            val items = data.getJSONObject(section)
            for (key in items.keys()) texts["/$section/$key"] = items.getString(key)
        }
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (exchange.requestMethod == "GET") {
            val text = texts[path] ?: return send(exchange, 404, "Metin bulunamadı.")
            return send(exchange, 200, JSONObject().put("text", text))
        }
        val body = JSONObject(exchange.requestBody.bufferedReader().readText())
        val account = accounts[body.optString("email")] ?: return send(exchange, 404, "Hesap bulunamadı.")
        when (path) {
            "/user/delete" -> {
                accounts.remove(account.getString("email"))
                send(exchange, 200, JSONObject())
            }
            "/user/edit" -> {
                val fullName = "${body.optString("name")} ${body.optString("surname")}".trim()
                if (fullName.isEmpty()) return send(exchange, 400, "Ad soyad boş olamaz.")
                if (!body.isNull("newPassword")) {
                    if (body.optString("oldPassword") != account.getString("password")) {
                        return send(exchange, 400, "Eski şifreniz hatalı.")
                    }
                    if (body.getString("newPassword") != body.optString("newPasswordAgain")) {
                        return send(exchange, 400, "Yeni şifreler aynı değil.")
                    }
                    account.put("password", body.getString("newPassword"))
                }
                account.put("fullName", fullName).put("contactPermission", body.getBoolean("contactPermission"))
                send(exchange, 200, JSONObject(account.toString()).apply { remove("password") })
            }
            else -> send(exchange, 404, "Bilinmeyen istek.")
        }
    }

    private fun send(exchange: HttpExchange, status: Int, message: String) =
        send(exchange, status, JSONObject().put("message", message))

    private fun send(exchange: HttpExchange, status: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
