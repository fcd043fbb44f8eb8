/*
 * Drives MainActivity under Robolectric against TestBackend, which holds canned replies registered
 * per method and path and whose recorded requests the tests read back. Each test starts signed in,
 * reaches a screen through the Account tab's link, and checks both what is drawn and what was
 * sent. Waiting helpers poll the semantics tree for up to ten seconds, because the screens load
 * asynchronously. One test builds TestCallViewModel directly to check a hang-up that races the
 * start request.
 */
package com.quarovan.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quarovan.app.api.ApiClient
import com.quarovan.app.ui.calls.TestCallState
import com.quarovan.app.ui.calls.TestCallViewModel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The screens behind the Account tab's links, run from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AccountLinksTest {
    /**
     * An empty rule sets no content; each test gets its UI from the activity that open launches.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size
    private fun shows(text: String) = compose.waitUntil(10_000) { count(text) > 0 }
    private fun gone(text: String) = compose.waitUntil(10_000) { count(text) == 0 }
    /**
     * Waits first, because onNodeWithText fails at once if the node is not there yet or matches
     * more than once.
     */
    private fun click(text: String) { shows(text); compose.onNodeWithText(text).performClick() }
    /**
     * i picks among several nodes with the same description; "Delete" with i = 1 is the second
     * assistant's button.
     */
    private fun clickIcon(desc: String, i: Int = 0) {
        val nodes = { compose.onAllNodesWithContentDescription(desc) }
        compose.waitUntil(10_000) { nodes().fetchSemanticsNodes().size > i }
        nodes()[i].performClick()
    }
    /**
     * Waits until at least one request for this method and path has been recorded, then parses the
     * newest one's body. Reading from a clone leaves the recorded body intact for a later read.
     */
    private fun body(method: String, path: String): JSONObject {
        TestBackend.waitFor { TestBackend.sent(method, path).isNotEmpty() }
        return JSONObject(TestBackend.sent(method, path).last().body.clone().readUtf8())
    }

    /**
     * transcript is spliced in raw, so its default "null" is JSON null, not a string. The fixed
     * fields yield "Line: goip2", "Duration: 42s" and "Cost: UGX 120" on the detail screen.
     */
    private fun call(id: String, phone: String, transcript: String = "null") =
        """{"id":"$id","phone_number":"$phone","status":"completed","goip_line":"goip2","duration_sec":42,"cost_ugx":120,"transcript":$transcript}"""
    private fun asst(id: String, name: String) =
        """{"id":"$id","name":"$name","system_prompt":"Sell","first_message":"Hi","voice_config":{"tts_voice":"alloy","llm_model":"gpt-4o-mini"},"max_call_duration":600,"end_call_phrases":["bye"]}"""

    /** Signed in: Account tab, then the link; returns once the account screen has left. */
    private fun open(link: String) {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        click("Account"); shows(link)
        // performScrollTo brings a link below the fold into view before clicking.
        compose.onNodeWithText(link).performScrollTo().performClick()
        // The Top up button belongs only to the account screen, so its disappearance marks that
        // the linked screen has replaced it.
        gone("Top up")
    }

    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Each test starts from a reset backend holding a token, so the app opens signed in.
     */
    @Before fun signedIn() = TestBackend.reset(token = "tok")

    /** A failed test's screen must not keep the next test's Compose busy. */
    @After fun close() { scenario?.close() }

    @Test fun aiCallsListAndQuickCall() {
        TestBackend.on("GET", "/api/calls", "[${call("c1", "+256700000001")}]")
        TestBackend.on("GET", "/api/assistants", "[${asst("a1", "Sales Bot")},${asst("a2", "Support Bot")}]")
        TestBackend.on("POST", "/api/calls/single", """{"status":"queued"}""")
        open("AI Calls")
        shows("+256700000001"); shows("Sales Bot")
        compose.onNodeWithText("Phone Number").performTextInput("+256772123456")
        // Switches the line from Auto to goip2, which must then be sent as force_goip.
        click("Auto"); click("goip2")
        click("Make Call")
        val b = body("POST", "/api/calls/single")
        // assistant_id is expected to be a1, the first listed assistant, without the test choosing
        // one.
        assertEquals(listOf("+256772123456", "a1", "goip2"), listOf("phone_number", "assistant_id", "force_goip").map(b::get))
        shows("Call initiated!")
    }

    @Test fun callDetailShowsTheCallAndItsTranscript() {
        TestBackend.on("GET", "/api/calls", "[${call("c1", "+256700000001")}]")
        TestBackend.on("GET", "/api/calls/c1", call("c1", "+256700000001",
            """[{"role":"user","text":"Hello"},{"role":"assistant","text":"Hi, how can I help?"}]"""))
        open("AI Calls")
        click("+256700000001")
        listOf("Call Detail", "Line: goip2", "Duration: 42s", "Cost: UGX 120", "user: Hello", "assistant: Hi, how can I help?").forEach(::shows)
    }

    @Test fun assistantsCreateEditDeleteAndTestCall() {
        val a1 = asst("a1", "Sales Bot"); val a2 = asst("a2", "Helper"); val a1b = asst("a1", "Sales Pro")
        // Three replies are registered for the same path, and the test expects them in turn: one
        // for the opening load, one after create and one after edit.
        listOf("[$a1]", "[$a1,$a2]", "[$a1b,$a2]").forEach { TestBackend.on("GET", "/api/assistants", it) }
        TestBackend.on("POST", "/api/assistants", a2)
        TestBackend.on("PUT", "/api/assistants/a1", a1b)
        TestBackend.on("DELETE", "/api/assistants/a2", "{}")
        open("Assistants")
        shows("Sales Bot"); shows("alloy · gpt-4o-mini")

        clickIcon("New Assistant")
        compose.onNodeWithText("Name").performTextInput("Helper")
        click("SAVE")
        assertEquals("Helper", body("POST", "/api/assistants")["name"])
        shows("Created"); gone("New Assistant")

        clickIcon("Edit")
        compose.onNodeWithText("Name").performTextReplacement("Sales Pro")
        click("SAVE")
        assertEquals("Sales Pro", body("PUT", "/api/assistants/a1")["name"])
        shows("Updated"); gone("Edit Assistant"); shows("Sales Pro")

        // Index 1 targets Helper, the second card, and the confirm text quotes its name.
        clickIcon("Delete", 1)
        shows("\"Helper\" will be removed.")
        click("DELETE")
        TestBackend.waitFor { TestBackend.sent("DELETE", "/api/assistants/a2").isNotEmpty() }
        shows("Assistant deleted"); gone("Helper")

        clickIcon("Test Call")
        shows("Ready")
    }

    @Test fun testCallStartsConnectsAndHangsUp() {
        TestBackend.on("GET", "/api/assistants", "[${asst("a1", "Sales Bot")}]")
        // room_name ties this reply to the room-1 hang-up path used below.
        TestBackend.on("POST", "/api/calls/test-browser", """{"token":"t","ws_url":"wss://lk","room_name":"room-1"}""")
        TestBackend.on("POST", "/api/calls/test-browser/room-1/hangup", "{}")
        open("Assistants"); clickIcon("Test Call")
        click("Start test call")
        assertEquals("Sales Bot", body("POST", "/api/calls/test-browser")["name"])
        shows("Connected · Sales Bot")
        click("Hang up")
        val hangups = { TestBackend.sent("POST", "/api/calls/test-browser/room-1/hangup").size }
        // Exactly one hang-up is expected by now, so the count of two below can only come from
        // leaving the screen.
        TestBackend.waitFor { hangups() == 1 }
        shows("Call ended")
        // Leaving the screen mid-call hangs up too.
        click("Start test call"); shows("Connected · Sales Bot")
        clickIcon("Back")
        // Pressing Back during a connected call must send a second hang-up.
        compose.waitUntil(10_000) { hangups() == 2 }
    }

    @Test fun hangingUpWhileConnectingStaysEnded() {
        TestBackend.on("GET", "/api/assistants", "[${asst("a1", "Sales Bot")}]")
        TestBackend.on("POST", "/api/calls/test-browser", """{"token":"t","ws_url":"wss://lk","room_name":"room-1"}""")
        // Built directly from the application context and an assistant id, with no screen
        // attached.
        val vm = TestCallViewModel(ApplicationProvider.getApplicationContext(), "a1")
        TestBackend.waitFor { vm.state.value == TestCallState.IDLE }
        // The two calls are made back to back, so the hang-up lands before the start's reply.
        vm.startCall(); vm.hangup()
        // The start's answer arrives after the hang-up: its room and call are ended, not joined.
        TestBackend.waitFor { TestBackend.sent("POST", "/api/calls/test-browser/room-1/hangup").isNotEmpty() }
        assertEquals(TestCallState.ENDED, vm.state.value)
    }

    @Test fun transcriptsListCountAndPreview() {
        TestBackend.on("GET", "/api/calls/transcripts",
            """[{"id":"c1","phone_number":"+256700000001","status":"completed","msg_count":4,"preview":{"user":"Hello","assistant":"Hi there"}}]""")
        TestBackend.on("GET", "/api/calls/c1", call("c1", "+256700000001"))
        open("Transcripts")
        shows("completed · 4 messages"); shows("user: Hello"); shows("assistant: Hi there")
        click("+256700000001")
        shows("Call Detail"); shows("Cost: UGX 120")
    }

    /**
     * online2 sets the second line's state and the totals together: false gives 1 of 2 online and
     * true gives 2 of 2. That line's rssi is always null.
     */
    private fun sims(online2: Boolean) = TestBackend.on("GET", "/api/calls/sims/status",
        """{"sims":[{"id":"s1","name":"goip1","online":true,"rssi":-60},{"id":"s2","name":"goip2","online":$online2,"rssi":null}],
           "total":2,"online":${if (online2) 2 else 1},"offline":${if (online2) 0 else 1}}""")

    @Test fun dashboardBalanceCallsSimsRefreshAndSignOut() {
        TestBackend.on("GET", "/api/billing/balance", """{"balance_ugx":25000}""")
        TestBackend.on("GET", "/api/calls", (1..6).joinToString(",", "[", "]") { call("c$it", "+25670000000$it") })
        // Two SIM replies are registered: the first for the opening load and the second for the
        // refresh.
        sims(false); sims(true)
        open("Dashboard")
        listOf("UGX 25,000", "SIM lines · 1/2 online", "online · rssi -60", "offline", "+256700000005").forEach(::shows)
        // The sixth call must not be drawn, since the dashboard shows only five.
        assertEquals(0, count("+256700000006"))

        clickIcon("Refresh")
        shows("SIM lines · 2/2 online")
        // One request comes from the first load and one from the refresh.
        assertEquals(2, TestBackend.sent("GET", "/api/calls/sims/status").size)

        clickIcon("Sign out")
        // Signing out returns to the OTP sign-in screen and clears the stored access token.
        shows("Send OTP")
        TestBackend.waitFor { ApiClient.getAccessToken() == null }
    }
}
