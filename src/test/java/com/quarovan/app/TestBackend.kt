package com.quarovan.app

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.quarovan.app.api.ApiClient
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * One MockWebServer for the whole test run, answering by "METHOD /path"; the base-URL setting
 * points the app at it before ApiClient builds its client.
 */
object TestBackend {
    private val routes = ConcurrentHashMap<String, MutableList<MockResponse>>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                // The last answer given for a route repeats.
                val queue = routes["${request.method} ${request.requestUrl!!.encodedPath}"]
                    ?: return MockResponse().setResponseCode(404).setBody("""{"detail":"Not Found"}""")
                return synchronized(queue) { if (queue.size > 1) queue.removeAt(0) else queue[0] }
            }
        }
        start()
        System.setProperty("quarovan.baseUrl", url("/").toString())
    }

    /** Clears routes, requests and stored tokens; with a token, stores it as signed in. */
    fun reset(token: String? = null) {
        routes.clear(); requests.clear()
        ApiClient.init(ApplicationProvider.getApplicationContext())
        runBlocking { if (token == null) ApiClient.clearTokens() else ApiClient.saveTokens(token, "refresh") }
    }

    fun on(method: String, path: String, body: String, code: Int = 200) {
        routes.getOrPut("$method $path") { mutableListOf() } += MockResponse().setResponseCode(code).setBody(body)
    }

    fun sent(method: String, path: String) = requests.filter { it.method == method && it.path!!.substringBefore('?') == path }

    /** Runs the main looper until cond holds; network answers come back on other threads. */
    fun waitFor(timeoutMs: Long = 5_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }
}
