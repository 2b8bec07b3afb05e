// Stand-in for the app's forecast server (pollen and weather forecasts, city autocomplete), which
// can't be had here. It serves the v2 API that alerte.pollen.data.api.v2.Api declares:
//   GET {base}v2/autocomplete?search=TEXT&country=CODE  -> {"count": n, "results": [ApiCity...]}
//   GET {base}v2/forecast/{cityId}?lang=fr|en           -> ApiForecast, or 404 for an unknown id
// Any headers are accepted and nothing is verified. City data comes from cities.json (see loadCities).
package alerte.pollen.stubs.server

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/** One day of made-up weather: icon code, min/max temperature (°C), wind (km/h), wind direction (°). */
class DayWeather(val icon: Int, val min: Double, val max: Double, val wind: Double, val dir: Double)

/** One city of cities.json. [pollens] holds base levels 0..10 keyed by the app's pollen type names. */
class CityData(
    val id: Int,
    val name: String,
    val area: String,
    val zipcode: String,
    val latitude: Double,
    val longitude: Double,
    val country: String,
    val pollens: Map<String, Int>,
    val weather: List<DayWeather>,
)

private class CitiesFile(val cities: List<CityData>)

class ForecastServer(private val cities: List<CityData> = loadCities()) {

    private var server: HttpServer? = null
    private val gson: Gson = GsonBuilder().create()

    /** Port the server is bound to, or -1 before start. */
    val port: Int get() = server?.address?.port ?: -1

    /** Base URL ending in a slash, e.g. "http://127.0.0.1:8080/". */
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    /** Binds to 127.0.0.1 on [port] (0 = any free port), starts serving and returns [baseUrl]. */
    @Synchronized
    fun start(port: Int = 0): String {
        check(server == null) { "already started" }
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        s.start()
        server = s
        return baseUrl
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimEnd('/')
        val query = parseQuery(exchange.requestURI.rawQuery)
        try {
            if (exchange.requestMethod != "GET") return send(exchange, 405, errorBody("method not allowed"))
            when {
                path.endsWith("/v2/autocomplete") ->
                    send(exchange, 200, autocomplete(query["search"].orEmpty(), query["country"].orEmpty()))
                FORECAST_PATH.matches(path) -> {
                    val id = FORECAST_PATH.find(path)!!.groupValues[1]
                    val city = cities.firstOrNull { it.id.toString() == id }
                    if (city == null) send(exchange, 404, errorBody("unknown city id $id"))
                    else send(exchange, 200, forecast(city, query["lang"].orEmpty()))
                }
                else -> send(exchange, 404, errorBody("no such endpoint"))
            }
        } catch (e: Exception) {
            send(exchange, 500, errorBody(e.toString()))
        }
    }

    /** Cities of [country] whose name, a word of the name, or the zipcode starts with [search]. */
    private fun autocomplete(search: String, country: String): Map<String, Any> {
        val q = normalize(search)
        val zipQ = search.replace(" ", "").lowercase()
        val results = cities.filter { c ->
            if (!c.country.equals(country, ignoreCase = true)) return@filter false
            val name = normalize(c.name)
            name.startsWith(q) || name.split(' ').any { it.startsWith(q) } ||
                (zipQ.isNotEmpty() && c.zipcode.replace(" ", "").lowercase().startsWith(zipQ))
        }.map { c ->
            mapOf(
                "id" to c.id, "city_name" to c.name, "city_area" to c.area, "city_zipcode" to c.zipcode,
                "latitude" to c.latitude, "longitude" to c.longitude, "country" to c.country,
            )
        }
        return mapOf("count" to results.size, "results" to results)
    }

    /** ApiForecast JSON for today (day1) and the three following days. */
    private fun forecast(city: CityData, lang: String): Map<String, Any> {
        val now = Date()
        val result = linkedMapOf<String, Any>(
            "city_primary_key_id" to city.id,
            "city_name" to city.name,
            "country" to city.country,
            "forecast_date" to SimpleDateFormat("yyyyMMdd", Locale.US).format(now),
            "forecast_updated" to SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.US).format(now),
            "name" to city.name,
            "postal_code" to city.zipcode,
            "department" to city.area,
        )
        for (day in 0 until 4) result["day${day + 1}"] = dayForecast(city, day, lang)
        return result
    }

    private fun dayForecast(city: CityData, day: Int, lang: String): Map<String, Any> {
        val w = city.weather[day % city.weather.size]
        val pollens = city.pollens.entries.mapIndexed { i, (name, base) ->
            // Deterministic day-to-day variation around the base level, kept within 0..10.
            mapOf("name" to name, "level" to (base + DAY_SHIFTS[(day + i) % DAY_SHIFTS.size]).coerceIn(0, 10))
        }
        val weather = mapOf(
            "morn" to weatherData(w.icon, w.min, w.wind * 0.7, w.dir, lang),
            "noon" to weatherData(w.icon, w.max, w.wind, w.dir, lang),
        )
        return mapOf("weather" to weather, "pollens" to pollens)
    }

    private fun weatherData(icon: Int, tempC: Double, windKph: Double, dir: Double, lang: String): Map<String, Any> {
        val rainy = icon >= 176
        return mapOf(
            "icon" to icon,
            "temp_c" to tempC,
            "temp_f" to round1(tempC * 9 / 5 + 32),
            "wind_force_kph" to round1(windKph),
            "wind_force_mph" to round1(windKph / 1.609344),
            "description" to describe(icon, lang),
            "wind_direction" to dir,
            "uv" to if (rainy) 2.0 else (tempC / 5).roundToInt().toDouble(),
            "humidity" to if (rainy) 85.0 else 60.0,
            "precip_mm" to if (rainy) 3.0 else 0.0,
        )
    }

    private fun send(exchange: HttpExchange, status: Int, body: Any) {
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun errorBody(message: String) = mapOf("error" to message)

    companion object {
        private val FORECAST_PATH = Regex(".*/v2/forecast/([^/]+)")
        private val DAY_SHIFTS = intArrayOf(0, 1, -1, 2)

        /** Weather descriptions by icon code: French, English. */
        private val DESCRIPTIONS = mapOf(
            113 to ("Ensoleillé" to "Sunny"),
            116 to ("Partiellement nuageux" to "Partly cloudy"),
            119 to ("Nuageux" to "Cloudy"),
            122 to ("Couvert" to "Overcast"),
            143 to ("Brume" to "Mist"),
            176 to ("Averses éparses" to "Patchy rain possible"),
            200 to ("Risque d'orages" to "Thundery outbreaks possible"),
            266 to ("Bruine légère" to "Light drizzle"),
            296 to ("Pluie légère" to "Light rain"),
            302 to ("Pluie modérée" to "Moderate rain"),
            353 to ("Averses légères" to "Light rain shower"),
        )

        /** French when [lang] is "fr", English otherwise. */
        fun describe(icon: Int, lang: String): String {
            val d = DESCRIPTIONS[icon] ?: ("Variable" to "Variable")
            return if (lang.lowercase().startsWith("fr")) d.first else d.second
        }

        /** Lower case, accents removed, hyphens and apostrophes turned into spaces. */
        fun normalize(s: String): String =
            Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")
                .lowercase().replace(Regex("[-'’]"), " ").replace(Regex("\\s+"), " ").trim()

        private fun round1(v: Double) = (v * 10).roundToInt() / 10.0

        private fun parseQuery(raw: String?): Map<String, String> =
            raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val k = it.substringBefore('=')
                val v = it.substringAfter('=', "")
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }

        /** Reads the file stubs/server/cities.json, relative to the working directory (the project's). */
        fun loadCities(): List<CityData> =
            File("stubs/server/cities.json").reader(Charsets.UTF_8).use { Gson().fromJson(it, CitiesFile::class.java).cities }
    }
}
