// Stand-in for the app's backend API server, for tests and local runs.
// Serves the app's REST endpoints from in-memory state loaded from data.json, on 127.0.0.1 only.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * A small working replacement of the app's backend.
 *
 * Authentication: header X-Auth-Token must be "id-token:" + the e-mail of a known user (the ID
 * token the sign-in stand-in issues); header X-Device-ID must equal the user's active device once
 * one is set (PATCH /me/active-device sets it).
 */
class StubServer(private val dataFile: File = File("stubs/server/data.json")) {

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    @Volatile private var backend: Backend? = null
    private val log = mutableListOf<String>()
    private val routes = buildRoutes()

    /** "http://127.0.0.1:<port>"; only valid after [start]. */
    val url: String
        get() = "http://127.0.0.1:" + (server ?: throw IllegalStateException("server not started")).address.port

    /** Every request as "METHOD /path?query", in the order their replies were ready. */
    val requests: List<String>
        get() = synchronized(log) { log.toList() }

    /** Binds 127.0.0.1:[port] (0 = any free port) and loads a fresh state from the data file. */
    @Synchronized
    fun start(port: Int = 0): StubServer {
        check(server == null) { "server already started" }
        val text = dataFile.readText(Charsets.UTF_8)
        val data = try {
            Loader.load(text)
        } catch (e: BadInput) {
            throw IllegalArgumentException("${dataFile.path}: ${e.message}", e)
        }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50)
        val threads = AtomicInteger()
        val pool = Executors.newFixedThreadPool(6, ThreadFactory { r ->
            Thread(r, "stub-server-" + threads.incrementAndGet()).apply { isDaemon = true }
        })
        http.executor = pool
        http.createContext("/") { exchange -> handle(exchange) }
        synchronized(log) { log.clear() }
        server = http
        executor = pool
        backend = Backend(data, "http://127.0.0.1:" + http.address.port)
        http.start()
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        executor?.awaitTermination(5, TimeUnit.SECONDS)
        server = null
        executor = null
        backend = null
    }

    // ------------------------------------------------------------------ routing

    private enum class Access { OPEN, USER, USER_ANY_DEVICE, MANAGER }

    private class Route(val method: String, pattern: String, val access: Access, val handler: (Backend, Call) -> Reply) {
        val regex = Regex("^" + pattern.replace(Regex("\\{[^/]+\\}"), "([^/]+)") + "$")
    }

    private fun buildRoutes(): List<Route> {
        val u = Access.USER
        val m = Access.MANAGER
        return listOf(
            Route("GET", "/me", u, Backend::getMe),
            Route("PATCH", "/me/active-device", Access.USER_ANY_DEVICE, Backend::patchActiveDevice),
            Route("PATCH", "/me/active-warehouse", u, Backend::patchActiveWarehouse),
            Route("GET", "/vehicle", u, Backend::findVehicle),
            Route("GET", "/vehicle/{id}", u, Backend::getVehicle),
            Route("GET", "/vehicle/{id}/stats", u, Backend::getVehicleStats),
            Route("GET", "/vehicle/{id}/batteryStats", u, Backend::getBatteryStats),
            Route("GET", "/vehicle/{id}/history", u, Backend::getHistory),
            Route("POST", "/vehicle/{id}/iot/{action}", u, Backend::iotAction),
            Route("PATCH", "/vehicle/{id}/state", u, Backend::patchState),
            Route("PATCH", "/vehicle/{id}/location", u, Backend::patchLocation),
            Route("POST", "/vehicle/{id}/maintenance", u, Backend::createMaintenance),
            Route("GET", "/vehicle/{id}/maintenance", u, Backend::getMaintenance),
            Route("PATCH", "/vehicle/{id}/maintenance/close", u, Backend::closeMaintenance),
            Route("PUT", "/vehicle/{id}/firmware", u, Backend::putFirmware),
            Route("PUT", "/vehicle/{code}/frontForkId", u, Backend::putFrontForkId),
            Route("PATCH", "/vehicle/{id}/hardware", u, Backend::patchHardware),
            Route("GET", "/issue/category", u, Backend::getCategories),
            Route("GET", "/vehicle/{id}/issue", u, Backend::getIssues),
            Route("POST", "/vehicle/{id}/issue", u, Backend::addIssue),
            Route("PATCH", "/issue/{id}/state", u, Backend::patchIssueState),
            Route("DELETE", "/issue/{id}", u, Backend::deleteIssue),
            Route("PATCH", "/maintenance/process/{id}", u, Backend::patchProcess),
            Route("GET", "/maintenance/{id}/history", u, Backend::getMaintenanceHistory),
            Route("GET", "/warehouse/stat/leaderboard", m, Backend::getLeaderboard),
            Route("GET", "/warehouse/{id}/stat", m, Backend::getWarehouseStat),
            Route("GET", "/warehouse/{id}/fleet", m, Backend::getFleet),
            Route("GET", "/work-order/{id}", u, Backend::getWorkOrder),
            Route("POST", "/work-order/{id}/submission", u, Backend::submitWorkOrder),
            Route("GET", "/outfleeting-request/open", m, Backend::getOpenOutfleeting),
            Route("PATCH", "/outfleeting-request/{id}/state", m, Backend::patchOutfleeting),
            Route("GET", "/user/mechanic/access/warehouse/{id}", m, Backend::getMechanics),
            Route("GET", "/user/mechanic/{id}", m, Backend::getMechanic),
            Route("PUT", "/user/mechanic", m, Backend::putMechanic),
            Route("DELETE", "/user/mechanic/{id}", m, Backend::deleteMechanic),
            Route("GET", "/battery/damage", u, Backend::getBatteryDamages),
            Route("POST", "/battery/{id}/report", u, Backend::reportBattery),
        )
    }

    // ------------------------------------------------------------------ HTTP

    private fun handle(exchange: HttpExchange) {
        try {
            val method = exchange.requestMethod.uppercase()
            val path = exchange.requestURI.rawPath
            val rawQuery = exchange.requestURI.rawQuery
            val body = exchange.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
            val b = backend ?: return send(exchange, Reply(503, errors(503, "server stopping")))

            if (path.startsWith("/images/") && method == "GET") return sendImage(exchange)
            if (path.startsWith("/docs/") && method == "GET") return sendDoc(exchange, path)

            val matching = routes.mapNotNull { r -> r.regex.matchEntire(path)?.let { r to it } }
            if (matching.isEmpty()) return send(exchange, Reply(404, errors(404, "no endpoint $path")))
            val hit = matching.firstOrNull { it.first.method == method }
                ?: return send(exchange, Reply(405, errors(405, "method $method not allowed on $path")))
            val (route, match) = hit
            val params = match.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }

            val reply = synchronized(b) {
                try {
                    val user = authenticate(b, exchange, route.access)
                    user.lastAccess = Dates.now()
                    route.handler(b, Call(user, params, parseQuery(rawQuery), body))
                } catch (e: ApiException) {
                    Reply(e.status, if (e.status == 401) mapOf("errors" to emptyList<Any>()) else errors(e.code, e.message))
                }
            }
            send(exchange, reply)
        } catch (e: Exception) {
            try {
                send(exchange, Reply(500, errors(500, e.toString())))
            } catch (ignored: Exception) {
            }
        } finally {
            exchange.close()
        }
    }

    /** The caller, or an [ApiException] with the status and code the app expects. */
    private fun authenticate(b: Backend, exchange: HttpExchange, access: Access): User {
        val token = exchange.requestHeaders.getFirst("X-Auth-Token")?.trim()
        if (token.isNullOrEmpty()) throw ApiException(401, 0, "authentication required")
        if (!token.startsWith(TOKEN_PREFIX) || token.length == TOKEN_PREFIX.length) {
            throw ApiException(403, 0, "invalid ID token")
        }
        val user = b.userByEmail(token.substring(TOKEN_PREFIX.length))
            ?: throw ApiException(403, 1, "not a user of this service")
        if (user.status == "suspended") throw ApiException(403, 4, "user suspended")
        user.accessExpiry?.let { if (it.isBefore(Dates.now())) throw ApiException(403, 2, "access expired") }
        if (access != Access.USER_ANY_DEVICE) {
            val device = exchange.requestHeaders.getFirst("X-Device-ID")
            val active = user.activeDeviceId
            if (active != null && active != device) throw ApiException(403, 3, "another device is active for this user")
        }
        if (access == Access.MANAGER && user.role !in Values.managerRoles) {
            throw ApiException(403, 5, "operation not permitted for role ${user.role}")
        }
        return user
    }

    private fun parseQuery(raw: String?): Map<String, String> {
        if (raw.isNullOrEmpty()) return emptyMap()
        return raw.split('&').filter { it.isNotEmpty() }.associate { part ->
            val i = part.indexOf('=')
            val key = if (i < 0) part else part.substring(0, i)
            val value = if (i < 0) "" else part.substring(i + 1)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
    }

    private fun errors(code: Int, message: String?) =
        mapOf("errors" to listOf(linkedMapOf("code" to code, "message" to (message ?: ""))))

    private fun send(exchange: HttpExchange, reply: Reply) {
        logRequest(exchange)
        if (reply.empty) {
            exchange.sendResponseHeaders(reply.status, -1)
            return
        }
        val bytes = Json.write(reply.body).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** Logs the request once its reply is ready, so a logged request has changed the state. */
    private fun logRequest(exchange: HttpExchange) = synchronized(log) {
        log += exchange.requestMethod.uppercase() + " " + exchange.requestURI.rawPath + (exchange.requestURI.rawQuery?.let { "?$it" } ?: "")
    }

    private fun sendImage(exchange: HttpExchange) {
        val file = File(dataFile.absoluteFile.parentFile, "image.png")
        if (!file.isFile) return send(exchange, Reply(404, errors(404, "image not found")))
        val bytes = file.readBytes()
        logRequest(exchange)
        exchange.responseHeaders.set("Content-Type", "image/png")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** Placeholder page for the relative link URLs in the data (repair and work-order instructions). */
    private fun sendDoc(exchange: HttpExchange, path: String) {
        val name = path.substringAfterLast('/').replace(Regex("[^A-Za-z0-9._-]"), "")
        val html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$name</title></head>" +
            "<body><h1>$name</h1><p>Placeholder instructions page of the stand-in server.</p></body></html>"
        val bytes = html.toByteArray(Charsets.UTF_8)
        logRequest(exchange)
        exchange.responseHeaders.set("Content-Type", "text/html; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val TOKEN_PREFIX = "id-token:"
    }
}
