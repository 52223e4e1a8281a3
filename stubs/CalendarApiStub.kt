// Stand-in for the Google Calendar API, not part of the app: a small HTTP server on 127.0.0.1 with
// only the two calls that the app makes, listing a calendar's events up to timeMax and deleting
// one. It keeps each calendar's events as Calendar API JSON (the client library's Event model), and
// lists them pageSize at a time, handing on a nextPageToken while more remain.
// Start it with CalendarApiStub(mapOf(calendarId to events)) and point the app at it with
// System.setProperty("calendar.root.url", stub.rootUrl); stop() ends it.
package stubs

import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.client.util.DateTime
import com.google.api.services.calendar.model.Event
import com.google.api.services.calendar.model.Events
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress
import java.net.URLDecoder

class CalendarApiStub(events: Map<String, List<Event>>, private val pageSize: Int = 250) {
    private val calendars = events.mapValues { it.value.toMutableList() }.toMutableMap()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val rootUrl = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/calendar/v3/calendars/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    fun events(calendarId: String): List<Event> = synchronized(calendars) { calendars[calendarId].orEmpty().toList() }

    fun stop() = server.stop(0)

    /**
     * This stub ignores the Authorization header and every other query parameter, maxResults among
     * them. The Calendar API answers 401 without valid credentials and honours maxResults.
     */
    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath.removePrefix("/calendar/v3/calendars/").split("/")
        val calendarId = URLDecoder.decode(path[0], "UTF-8")
        synchronized(calendars) {
            val events = calendars.getOrPut(calendarId) { mutableListOf() }
            if (exchange.requestMethod == "GET" && path.size == 2 && path[1] == "events") {
                // timeMax is the exclusive upper bound of an event's start.
                val timeMax = query(exchange, "timeMax")?.let { DateTime.parseRfc3339(it).value }
                val items = events.filter { timeMax == null || start(it) < timeMax }
                // The page token is the index of the page's first event.
                val from = query(exchange, "pageToken")?.toInt() ?: 0
                val page = Events().setItems(items.drop(from).take(pageSize))
                if (from + pageSize < items.size) page.nextPageToken = (from + pageSize).toString()
                val body = JacksonFactory.getDefaultInstance().toByteArray(page)
                exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            } else if (exchange.requestMethod == "DELETE" && path.size == 3 && path[1] == "events") {
                val eventId = URLDecoder.decode(path[2], "UTF-8")
                exchange.sendResponseHeaders(if (events.removeIf { it.id == eventId }) 204 else 404, -1)
            } else {
                exchange.sendResponseHeaders(404, -1)
            }
        }
    }

    private fun query(exchange: HttpExchange, name: String): String? =
        exchange.requestURI.rawQuery?.split("&")?.map { it.split("=", limit = 2) }
            ?.firstOrNull { it[0] == name }?.let { URLDecoder.decode(it[1], "UTF-8") }

    private fun start(event: Event): Long = (event.start.dateTime ?: event.start.date).value
}
