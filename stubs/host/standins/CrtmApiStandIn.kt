// Stand-in for the CRTM inspection API (/auxInspeccion/) that CrtmApiService calls: login, register/, logout/,
// topologia/concesiones/, topologia/lineas/ and topologia/paradas/. Users, companies, concessions, lines and stops
// come from the data file crtm-api.json; login issues a signed JWT that the other calls must send back.
package standins

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object CrtmApiStandIn {
    private const val BASE = "/auxInspeccion/"
    private const val TOKEN_SECONDS = 8 * 3600L
    private val data: JsonObject by lazy {
        JsonParser.parseReader(CrtmApiStandIn::class.java.getResourceAsStream("/crtm-api.json")!!.reader(Charsets.UTF_8)).asJsonObject
    }
    private val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val tokens = ConcurrentHashMap<String, Pair<String, Long>>() // JWT -> (user, expiry in seconds)
    private val ended = ConcurrentHashMap.newKeySet<String>()
    private val terminals = ConcurrentHashMap<String, String>() // serial|imei1|imei2 -> dInsTerminal
    private var server: HttpServer? = null

    /** register/ calls received since start. */
    @JvmStatic @Volatile var registerCalls = 0
        private set
    /** JWTs issued and not ended by logout/ nor expired. */
    @JvmStatic val liveTokens: Set<String> get() = tokens.filterValues { it.second > now() }.keys
    /** Terminal ids handed out by register/, by device (serial|imei1|imei2). */
    @JvmStatic val registeredTerminals: Map<String, String> get() = terminals.toMap()

    @JvmStatic @Synchronized fun start(port: Int) {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext(BASE) { exchange ->
                try {
                    handle(exchange)
                } catch (e: Exception) {
                    reply(exchange, 400, status("400", "Petición no válida: ${e.message}"))
                }
            }
            start()
        }
    }

    @JvmStatic @Synchronized fun stop() {
        server?.stop(0)
        server = null
        tokens.clear()
        ended.clear()
        terminals.clear()
        registerCalls = 0
    }

    private fun handle(ex: HttpExchange) {
        val body = ex.requestBody.reader(Charsets.UTF_8).readText()
        val path = ex.requestURI.path.removePrefix(BASE).trimEnd('/')
        if (path == "login") return login(ex, JsonParser.parseString(body).asJsonObject)
        val jwt = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val session = jwt?.let { tokens[it] }?.takeIf { it.second > now() }
        if (session == null) {
            return if (path == "logout" && jwt in ended) reply(ex, 200, status("701", "La sesión ya estaba cerrada"))
            else reply(ex, 401, status("401", "Token no válido o caducado"))
        }
        val user = user(session.first)!!
        val company = data["empresas"].asJsonArray.map { it.asJsonObject }.first { it["idEmpresa"] == user["idEmpresa"] }
        val concessions = company["concesiones"].asJsonArray.map { it.asJsonObject }
        val request = if (path == "logout") JsonObject() else JsonParser.parseString(body).asJsonObject
        when (path) {
            "register" -> {
                registerCalls++
                val device = listOf("serial", "imei1", "imei2").joinToString("|") { request[it]?.asString ?: "" }
                val terminal = terminals.getOrPut(device) { "%04d".format(1001 + terminals.size) }
                reply(ex, 200, status("0", "Terminal registrado").apply {
                    addProperty("dInsTerminal", terminal)
                    add("inspector", user["inspector"])
                })
            }
            "logout" -> {
                tokens.remove(jwt!!)
                ended.add(jwt)
                reply(ex, 200, status("0", "Sesión cerrada").apply { add("inspector", user["inspector"]) })
            }
            "topologia/concesiones" -> reply(ex, 200, list("concesion",
                concessions.map { JsonPrimitive(it["concesion"].asString) }.takeIf { request["empresa"] == company["idEmpresa"] },
                "Empresa no encontrada"))
            "topologia/lineas" -> reply(ex, 200, list("lineas",
                concessions.find { it["concesion"] == request["concesion"] }?.get("lineas")?.asJsonArray
                    ?.map { line -> line.asJsonObject.deepCopy().apply { remove("paradas") } },
                "Concesión no encontrada"))
            "topologia/paradas" -> reply(ex, 200, list("paradas",
                concessions.find { it["concesion"] == request["concesion"] }?.get("lineas")?.asJsonArray
                    ?.map { it.asJsonObject }?.find { it["idLinea"] == request["idLinea"] }?.get("paradas")?.asJsonArray?.toList(),
                "Línea no encontrada"))
            else -> reply(ex, 404, status("404", "Servicio no encontrado"))
        }
    }

    private fun login(ex: HttpExchange, request: JsonObject) {
        val user = user(request["username"]?.asString)
        if (user == null || user["password"] != request["password"]) {
            return reply(ex, 200, status("1", "Usuario o contraseña incorrectos"))
        }
        val company = data["empresas"].asJsonArray.map { it.asJsonObject }.first { it["idEmpresa"] == user["idEmpresa"] }
        val expiry = now() + TOKEN_SECONDS
        val jwt = jwt(user["username"].asString, expiry)
        tokens[jwt] = user["username"].asString to expiry
        ex.responseHeaders.add("Authorization", jwt)
        reply(ex, 200, company.deepCopy().apply {
            remove("concesiones")
            add("inspector", user["inspector"])
            add("dne", user["dne"])
            addProperty("status", "0")
            addProperty("message", "Login correcto")
        })
    }

    private fun jwt(user: String, expiry: Long): String {
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val header = b64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val claims = JsonObject().apply {
            addProperty("jti", UUID.randomUUID().toString())
            addProperty("sub", user)
            addProperty("iat", now())
            addProperty("exp", expiry)
        }
        val payload = b64.encodeToString(claims.toString().toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
        return "$header.$payload." + b64.encodeToString(mac.doFinal("$header.$payload".toByteArray()))
    }

    private fun user(name: String?) =
        data["usuarios"].asJsonArray.map { it.asJsonObject }.find { it["username"].asString == name }

    private fun list(field: String, items: List<JsonElement>?, notFound: String) =
        (if (items == null) status("2", notFound) else status("0", "OK")).apply {
            add(field, JsonArray().apply { items?.forEach { add(it) } })
        }

    private fun status(status: String, message: String) =
        JsonObject().apply { addProperty("status", status); addProperty("message", message) }

    private fun reply(ex: HttpExchange, code: Int, json: JsonObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
        ex.close()
    }

    private fun now() = System.currentTimeMillis() / 1000
}
