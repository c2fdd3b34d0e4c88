// Stand-in for the weather web service (an outside server): a small HTTP server on 127.0.0.1 that
// answers the launcher's request GET /api/weather?lat=..&long=..&lang=.. (with a Bearer token)
// with a forecast computed from the place and the time of the request, in the JSON shape that
// WeatherData parses. Point the app at it with the setting
// dralalio.launcher.key.WEATHER_SERVER_URL = baseUrl.
package dralalio.launcher.weather.stub

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

class WeatherStubServer(port: Int = 0) {
    private val serverSocket = ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"))
    private val thread = Thread({ serve() }, "WeatherStubServer").apply { isDaemon = true }

    /** Paths and queries of the requests answered so far, oldest first. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    val baseUrl: String get() = "http://127.0.0.1:${serverSocket.localPort}"

    fun start(): WeatherStubServer = apply { thread.start() }

    fun stop() = serverSocket.close()

    private fun serve() {
        while (!serverSocket.isClosed) {
            val socket = try {
                serverSocket.accept()
            } catch (e: Exception) {
                return
            }
            socket.use { handle(it) }
        }
    }

    private fun handle(socket: Socket) {
        val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
        val requestLine = reader.readLine() ?: return
        var authorization: String? = null
        while (true) {
            val line = reader.readLine() ?: break
            if (line.isEmpty()) break
            val colon = line.indexOf(':')
            if (colon > 0 && line.substring(0, colon).equals("Authorization", ignoreCase = true)) {
                authorization = line.substring(colon + 1).trim()
            }
        }
        val target = requestLine.split(' ').getOrNull(1) ?: ""
        requests.add(target)
        val path = target.substringBefore('?')
        val query = target.substringAfter('?', "").split('&').filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val lat = query["lat"]?.toDoubleOrNull()
        val long = query["long"]?.toDoubleOrNull()
        val (status, body) = when {
            path != "/api/weather" -> 404 to "{\"error\":\"not found\"}"
            authorization == null || !authorization.startsWith("Bearer ") || authorization.length <= 7 -> 401 to "{\"error\":\"unauthorized\"}"
            lat == null || long == null -> 400 to "{\"error\":\"lat and long required\"}"
            else -> 200 to forecast(lat, long, System.currentTimeMillis())
        }
        val bytes = body.toByteArray(Charsets.UTF_8)
        val out = socket.getOutputStream()
        out.write(("HTTP/1.1 $status ${if (status == 200) "OK" else "Error"}\r\n" +
                "Content-Type: application/json; charset=utf-8\r\n" +
                "Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n").toByteArray(Charsets.US_ASCII))
        out.write(bytes)
        out.flush()
    }

    /**
     * 24 hourly points from the current hour and 3 daily points from today, in the place's solar
     * time (longitude / 15 hours from UTC): warmer towards the equator and in the afternoon, rain
     * chances varying with place and hour.
     */
    private fun forecast(lat: Double, long: Double, now: Long): String {
        val offsetMs = (long / 15.0 * HOUR).toLong()
        val base = 28.0 - abs(lat) * 0.45
        fun temperature(time: Long): Double {
            val localHour = ((time + offsetMs) % DAY + DAY) % DAY / HOUR.toDouble()
            return base + 6.0 * sin((localHour - 9.0) / 24.0 * 2 * PI)
        }
        fun precipitation(time: Long): Double {
            val x = lat * 12.9898 + long * 78.233 + (time / HOUR) * 0.37
            return ((sin(x) + 1.0) / 2.0 * 0.8 + 0.1 * cos(x * 3)).coerceIn(0.0, 1.0)
        }
        fun icon(time: Long, precip: Double, temp: Double, daily: Boolean): String {
            val localHour = ((time + offsetMs) % DAY + DAY) % DAY / HOUR
            val day = daily || localHour in 6..17
            return when {
                precip >= 0.6 -> if (temp < 0) "snow" else "rain"
                precip >= 0.35 -> "cloudy"
                precip >= 0.2 -> if (day) "partly-cloudy-day" else "partly-cloudy-night"
                else -> if (day) "clear-day" else "clear-night"
            }
        }
        fun round1(v: Double) = (v * 10).roundToInt() / 10.0

        val firstHour = now - now % HOUR
        val hourly = (0 until 24).joinToString(",") { i ->
            val time = firstHour + i * HOUR
            val temp = temperature(time)
            val precip = precipitation(time)
            "{\"time\":$time,\"temperature\":${round1(temp)},\"precipitation\":${round1(precip)},\"icon\":\"${icon(time, precip, temp, false)}\"}"
        }
        val localMidnight = (now + offsetMs) - ((now + offsetMs) % DAY + DAY) % DAY - offsetMs
        val daily = (0 until 3).joinToString(",") { i ->
            // Each day is dated at its local noon.
            val time = localMidnight + i * DAY + 12 * HOUR
            val temps = (0 until 24).map { temperature(localMidnight + i * DAY + it * HOUR) }
            val precip = (0 until 24).maxOf { precipitation(localMidnight + i * DAY + it * HOUR) }
            "{\"time\":$time,\"high\":${round1(temps.maxOrNull()!!)},\"low\":${round1(temps.minOrNull()!!)},\"icon\":\"${icon(time, precip, temps.average(), true)}\"}"
        }
        return "{\"hourlyForecast\":{\"points\":[$hourly]},\"dailyForecast\":{\"points\":[$daily]}}"
    }

    companion object {
        private const val HOUR = 60 * 60_000L
        private const val DAY = 24 * HOUR
    }
}
