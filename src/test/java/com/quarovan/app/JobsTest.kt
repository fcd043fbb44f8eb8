/*
 * Runs MainActivity end to end under Robolectric, driving the Compose screens by visible text and
 * icon descriptions while TestBackend answers the network. Each test resets the backend, queues
 * the answers its flow needs and launches the activity. It then checks both what appears on screen
 * and the exact JSON the app sent. A route a test leaves out gets TestBackend's 404, and several
 * tests use that to make the dial fail once the live-call screen has read its number.
 * PickedContactProvider serves the row that the device contact picker's result points at.
 */
package com.quarovan.app

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Contacts
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quarovan.app.TestBackend.on
import com.quarovan.app.TestBackend.sent
import com.quarovan.app.api.ApiClient
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Answers the contact picker's URI with one phone row: number, then name. */
class PickedContactProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Ignores the URI, projection, selection and order, so any query returns this single row.
     */
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(Phone.NUMBER, Contacts.DISPLAY_NAME)).apply { addRow(arrayOf("0772 000 009", "Dan")) }
    /**
     * Type lookups and writes return null or zero.
     */
    override fun getType(u: Uri): String? = null
    override fun insert(u: Uri, v: ContentValues?): Uri? = null
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * The rule starts no activity itself; launch() does that through ActivityScenario, and the
     * rule only finds and waits on nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The phone here, 0772000001, is what the top-up test expects to be sent as the payer number.
     */
    private val user = """{"id":"u1","email":"a@b.co","phone":"0772000001","company_name":"Acme","role":"user","balance_ugx":0,"is_active":true}"""
    /**
     * Used as the answer to both login and register; acc is the access token the sign-in tests
     * expect ApiClient to hold.
     */
    private val tokens = """{"access_token":"acc","refresh_token":"ref","user":$user}"""

    /**
     * Both wait up to 5 s of real time on the semantics tree and fail the test on timeout.
     */
    private fun shows(text: String) = compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(text: String) = compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    /**
     * i picks among nodes with the same text, such as the delete button on each row.
     */
    private fun click(text: String, i: Int = 0) = compose.onAllNodesWithText(text)[i].performClick()
    private fun clickIcon(desc: String, i: Int = 0) = compose.onAllNodesWithContentDescription(desc)[i].performClick()
    private fun input(label: String, text: String) = compose.onNodeWithText(label).performTextInput(text)
    /**
     * single() fails unless exactly one matching request was recorded since the last reset.
     */
    private fun body(method: String, path: String) = sent(method, path).single().body.readUtf8()
    private fun launch(): ActivityScenario<MainActivity> {
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(Manifest.permission.RECORD_AUDIO)
        return ActivityScenario.launch(MainActivity::class.java)
    }
    /**
     * Each digit is clicked by its key label, so "0772" presses 0, 7, 7 and 2.
     */
    private fun keys(digits: String) = digits.forEach { compose.onNodeWithText("$it").performClick() }
    /** The live-call screen got [num] from its route and dialled it (the dial itself fails here). */
    private fun dialled(num: String) {
        // "Call failed" comes from TestBackend's 404, since these tests route no dial.
        shows("Call failed"); shows(num)
        assertEquals("""{"phone_number":"$num"}""", body("POST", "/api/calls/dial"))
    }
    private fun contact(id: String, name: String, num: String) = """{"id":"$id","name":"$name","phone_number":"$num"}"""

    @Test fun signInStoresTokensAndShowsTabs() {
        // No token is stored, so the app opens on sign-in.
        TestBackend.reset()
        on("POST", "/api/auth/send-otp", """{"message":"sent"}""")
        on("POST", "/api/auth/login", tokens)
        launch()
        shows("Send OTP"); input("Email", "a@b.co"); click("Send OTP")
        shows("6-digit OTP"); input("6-digit OTP", "123456"); click("Verify & Sign In")
        shows("Uganda mobile"); shows("Account")
        assertEquals("acc", ApiClient.getAccessToken())
        assertEquals("""{"email":"a@b.co","otp":"123456"}""", body("POST", "/api/auth/login"))
    }

    @Test fun signUpCreatesTheAccount() {
        TestBackend.reset()
        on("POST", "/api/auth/send-otp", """{"message":"sent"}""")
        on("POST", "/api/auth/register", tokens)
        launch()
        shows("Sign Up"); click("Sign Up")
        shows("Company Name"); input("Email", "a@b.co"); input("Company Name", "Acme"); click("Send OTP")
        shows("6-digit OTP"); input("6-digit OTP", "654321"); click("Create Account")
        shows("Uganda mobile")
        assertEquals("acc", ApiClient.getAccessToken())
        assert(body("POST", "/api/auth/send-otp").contains("\"purpose\":\"register\""))
        // phone is sent as an empty string because the form never filled it.
        assertEquals("""{"email":"a@b.co","otp":"654321","phone":"","company_name":"Acme"}""", body("POST", "/api/auth/register"))
    }

    @Test fun dialReachesTheLiveCallWithTheNumber() {
        TestBackend.reset("tok")
        launch()
        // Ten digits with the leading 0 show grouped 3-3-4.
        shows("Uganda mobile"); keys("0772123456")
        // Delete drops the last 6, leaving 077212345, whose subscriber part has only eight digits,
        // so the dialer asks for nine.
        shows("077 212 3456"); clickIcon("Delete"); shows("Enter a 9-digit Uganda number")
        // Typing 6 restores 772123456, previewed with +256 and grouped 3-3-3.
        keys("6"); shows("Dialing +256 772 123 456"); clickIcon("Call")
        dialled("+256772123456")
    }

    @Test fun saveTheDialledNumberNeedsAName() {
        TestBackend.reset("tok")
        on("POST", "/api/phonebook", contact("c1", "Mum", "+256772123456"))
        launch()
        shows("Uganda mobile"); keys("0772123456"); clickIcon("Save contact")
        // Saving with an empty name keeps the dialog open and shows an error.
        shows("+256 772 123 456"); click("Save"); shows("Enter a name")
        input("Name", "Mum"); click("Save"); gone("+256 772 123 456")
        assertEquals("""{"name":"Mum","phone_number":"+256772123456"}""", body("POST", "/api/phonebook"))
    }

    @Test fun contactsListSearchAddEditDeleteAndCall() {
        TestBackend.reset("tok")
        val alice = contact("1", "Alice", "+256772000001")
        // The order matters. The first load and the reloads after the add and the edit must get
        // Alice and Bob. The reload after the delete gets only Alice, and that answer then
        // repeats.
        repeat(3) { on("GET", "/api/phonebook", "[$alice,${contact("2", "Bob", "+256772000002")}]") }
        on("GET", "/api/phonebook", "[$alice]")
        on("POST", "/api/phonebook", contact("3", "Carol", "+256772000003"))
        on("PUT", "/api/phonebook/1", contact("1", "Alicia", "+256772000001"))
        on("DELETE", "/api/phonebook/2", "{}")
        launch()
        shows("Contacts"); click("Contacts"); shows("Alice"); shows("Bob")
        val search = compose.onNode(hasSetTextAction())
        // Names match regardless of case: bO finds Bob.
        search.performTextInput("bO"); gone("Alice"); shows("Bob")
        // Numbers match too: 000001 is part of Alice's number.
        search.performTextReplacement("000001"); gone("Bob"); shows("Alice")
        search.performTextReplacement("")
        // The local form 0772 000 003 is sent as +256772000003.
        click("+"); shows("New contact"); input("Name", "Carol"); input("Phone number", "0772 000 003"); click("Save")
        gone("New contact"); shows("Bob")
        assertEquals("""{"name":"Carol","phone_number":"+256772000003"}""", body("POST", "/api/phonebook"))
        click("✎"); shows("Edit contact"); compose.onNodeWithText("Name").performTextReplacement("Alicia"); click("Save")
        gone("Edit contact"); shows("Bob")
        assertEquals("""{"name":"Alicia","phone_number":"+256772000001"}""", body("PUT", "/api/phonebook/1"))
        // Index 1 is Bob's delete button; the list answer that follows holds only Alice.
        click("✕", 1); gone("Bob"); shows("Alice")
        assertEquals(1, sent("DELETE", "/api/phonebook/2").size)
        click("📞"); dialled("+256772000001")
    }

    @Test fun importAPickedContactIntoTheAddDialog() {
        TestBackend.reset("tok")
        val uri = Uri.parse("content://picker.test/data/1")
        // Registers the provider under the picker.test authority, so the returned URI resolves to
        // it.
        Robolectric.setupContentProvider(PickedContactProvider::class.java, "picker.test")
        on("GET", "/api/phonebook", "[]")
        val scenario = launch()
        shows("Contacts"); click("Contacts"); click("↑ Import device")
        scenario.onActivity { a ->
            val pick = shadowOf(a).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_PICK, pick.action)
            assertEquals(Phone.CONTENT_TYPE, pick.type)
            shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
        }
        shows("New contact")
        // Both fields come from the provider row as written; the number is not normalised in the
        // form.
        compose.onNodeWithText("Name").assert(hasText("Dan"))
        compose.onNodeWithText("Phone number").assert(hasText("0772 000 009"))
    }

    @Test fun historyRetriesSavesAndRedials() {
        TestBackend.reset("tok")
        val call = """{"id":"%s","assistant_id":null,"campaign_id":null,"phone_number":"%s","status":"completed","cost_ugx":0,"created_at":"%s"}"""
        // The first list request gets a 500; the second and later requests get both calls.
        on("GET", "/api/calls", "", 500)
        on("GET", "/api/calls", "[${call.format("1", "+256772000011", "2024-01-01T09:00:00")},${call.format("2", "+256772000022", "2024-02-01T09:00:00")}]")
        on("POST", "/api/phonebook", contact("c", "Eve", "+256772000022"))
        launch()
        shows("Calls"); click("Calls"); shows("Failed to load calls (500)"); click("Retry")
        shows("+256772000011"); shows("+256772000022")
        // The list shows newest first, so index 0 is call 2 from February, whose number is saved.
        clickIcon("Save contact"); shows("Save Contact"); input("Name", "Eve"); click("Save"); gone("Save Contact")
        assertEquals("""{"name":"Eve","phone_number":"+256772000022"}""", body("POST", "/api/phonebook"))
        // Index 1 is the older January call, +256772000011.
        clickIcon("Call Back", 1); dialled("+256772000011")
    }

    @Test fun accountShowsProfileAndBalance() {
        TestBackend.reset("tok")
        on("GET", "/api/auth/me", user)
        on("GET", "/api/billing/balance", """{"balance_ugx":25000}""")
        launch()
        shows("Account"); click("Account")
        shows("a@b.co"); shows("Phone: 0772000001"); shows("Company: Acme"); shows("UGX 25,000")
    }

    @Test fun topupShowsTheOutcome() {
        TestBackend.reset("tok")
        on("GET", "/api/auth/me", user)
        on("POST", "/api/payments/momo", """{"status":"pending","reference":"r9"}""")
        on("GET", "/api/payments/momo/status/r9", """{"reference":"r9","status":"success","amount_ugx":2000}""")
        launch()
        shows("Account"); click("Account"); shows("a@b.co"); click("Top up")
        // Only the amount is typed; the phone comes from the signed-in profile.
        input("Amount (UGX)", "2000"); click("Pay")
        shows("Approve the payment on your phone — enter your Mobile Money PIN.")
        // Three seconds of virtual time let the payment status check run and get success.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        shows("Payment received — balance updated.")
        assertEquals("""{"amount_ugx":2000,"phone":"0772000001"}""", body("POST", "/api/payments/momo"))
    }

    @Test fun signOutClearsTokensAndShowsSignIn() {
        TestBackend.reset("tok")
        launch()
        shows("Account"); click("Account")
        shows("Sign out"); compose.onNodeWithText("Sign out").performScrollTo().performClick()
        shows("Send OTP")
        // The tokens are cleared off the main thread, so the check waits for them.
        TestBackend.waitFor { ApiClient.getAccessToken() == null }
    }
}
