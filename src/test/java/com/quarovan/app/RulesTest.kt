/*
 * Checks the view models' rules directly, without the UI, building each view model after its
 * answers are queued in TestBackend. Answers for a route are used in order and the last one
 * repeats, so several tests queue a sequence and let each request take the next answer. Network
 * answers arrive on other threads, so every check goes through waitFor. The top-up polling test
 * uses inVirtualTime instead, stepping the main looper's clock one second at a time so delayed
 * polls run without real waiting.
 */
package com.quarovan.app

import android.os.Looper
import com.quarovan.app.TestBackend.on
import com.quarovan.app.TestBackend.sent
import com.quarovan.app.TestBackend.waitFor
import com.quarovan.app.ui.account.AccountViewModel
import com.quarovan.app.ui.auth.AuthViewModel
import com.quarovan.app.ui.contacts.ContactsViewModel
import com.quarovan.app.ui.contacts.contactDialable
import com.quarovan.app.ui.dialer.DialerViewModel
import com.quarovan.app.ui.history.HistoryViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private fun contact(id: String, name: String, num: String) = """{"id":"$id","name":"$name","phone_number":"$num"}"""
    /**
     * A null assistant or campaign becomes a JSON null and a given one becomes a quoted string.
     * The phone ends in the id, so id 1 gives +256772000001.
     */
    private fun call(id: String, at: String, assistant: String? = null, campaign: String? = null) =
        """{"id":"$id","assistant_id":${assistant?.let { "\"$it\"" }},"campaign_id":${campaign?.let { "\"$it\"" }},
           "phone_number":"+25677200000$id","status":"completed","cost_ugx":0,"created_at":"$at"}"""

    /** Runs the main looper, a virtual second at a time, until cond holds. */
    private fun inVirtualTime(cond: () -> Boolean) =
        waitFor(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); cond() }

    @Test fun authErrorTextFromDetailFromPlainBodyAndFromNoBody() {
        TestBackend.reset()
        // The three requestOtp calls use these in order: a JSON detail, a plain-text body, then an
        // empty body that falls back to the default message.
        on("POST", "/api/auth/send-otp", """{"detail":"Email not allowed"}""", 400)
        on("POST", "/api/auth/send-otp", "Gateway down", 502)
        on("POST", "/api/auth/send-otp", "", 500)
        val vm = AuthViewModel().apply { email.value = "a@b.co" }
        for (expected in listOf("Email not allowed", "Gateway down", "Failed to send OTP")) {
            vm.requestOtp()
            waitFor { vm.error.value == expected && !vm.loading.value }
        }
        // None of the failures moves past the email step.
        assertEquals(AuthViewModel.AuthStep.EMAIL, vm.step.value)
    }

    @Test fun dialerDigitLimitStrippingCanDialAndGrouping() {
        TestBackend.reset()
        val vm = DialerViewModel()
        fun type(s: String) { vm.clear(); s.forEach(vm::press) }
        // Eleven keys are typed; the last 7 is dropped at the ten-digit limit.
        type("07721234567")
        assertEquals("0772123456", vm.digits.value)
        // The subscriber part drops the leading 0.
        assertEquals("772123456", vm.subscriber())
        assertEquals("077 212 3456", vm.formatted())
        assertEquals("+256 772 123 456", vm.dialPreview())
        assertEquals("+256772123456", vm.dialableNumber())
        assert(vm.canDial)
        // Here the leading 256 is dropped, leaving seven digits, two short of the nine a dial
        // needs.
        type("2567721234")
        assertEquals("7721234", vm.subscriber())
        assert(!vm.canDial)
        type("77212")
        // Without a leading 0, the digits are grouped in threes: 772 12.
        assertEquals("772 12", vm.formatted())
    }

    @Test fun contactDialableNormalisesToPlus256() {
        assertEquals("+256772123456", contactDialable("0772 123 456"))
        assertEquals("+256772123456", contactDialable("+256 (772) 123-456"))
        // A leading 0, a +256 with brackets and dashes, and a bare nine-digit number all come out
        // in the same +256 form.
        assertEquals("+256772123456", contactDialable("772123456"))
    }

    @Test fun contactsFilterNameIgnoresCaseNumberExact() {
        TestBackend.reset("tok")
        on("GET", "/api/phonebook", "[${contact("1", "Alice", "+256772000001")},${contact("2", "Bob", "+256772000002")}]")
        val vm = ContactsViewModel()
        waitFor { vm.contacts.value.size == 2 }
        fun names(q: String) = vm.apply { query.value = q }.filtered().map { it.name }
        // A query that is blank after trimming keeps every contact.
        assertEquals(listOf("Alice", "Bob"), names("  "))
        assertEquals(listOf("Alice"), names("aLI"))
        // The query is trimmed and then found within the number.
        assertEquals(listOf("Bob"), names(" 000002 "))
        // 0772000002 does not occur in +256772000002, so a query in local form misses the stored
        // number.
        assertEquals(emptyList<String>(), names("0772000002"))
    }

    @Test fun contactsSaveRefusesBlankNameOrNumber() {
        TestBackend.reset("tok")
        on("GET", "/api/phonebook", "[]")
        val vm = ContactsViewModel()
        waitFor { !vm.loading.value }
        // One case has a blank name and the other a blank number, each with the other field
        // filled.
        for ((name, num) in listOf(" " to "0772123456", "Ann" to "  ")) {
            vm.openAdd(); vm.formName.value = name; vm.formNumber.value = num
            vm.save()
            waitFor { vm.formError.value == "Enter a name and number" }
            assert(vm.showDialog.value)
        }
        assert(sent("POST", "/api/phonebook").isEmpty())
    }

    @Test fun historyLeavesOutAssistantAndCampaignCallsNewestFirst() {
        TestBackend.reset("tok")
        // Call 2 has an assistant and call 4 a campaign. Of the rest, call 3 (February) is newer
        // than call 1 (January).
        on("GET", "/api/calls", "[${call("1", "2024-01-05T10:00:00")},${call("2", "2024-03-01T10:00:00", assistant = "a1")}," +
            "${call("3", "2024-02-01T10:00:00")},${call("4", "2024-04-01T10:00:00", campaign = "c1")}]")
        val vm = HistoryViewModel()
        waitFor { vm.calls.value.isNotEmpty() }
        assertEquals(listOf("3", "1"), vm.calls.value.map { it.id })
    }

    private fun topupVm(amount: String, phone: String) = AccountViewModel().apply {
        waitFor { !loading.value }
        openTopup(); topupAmount.value = amount; topupPhone.value = phone
    }

    @Test fun topupRefusesUnder500AndBlankPhoneAndReportsAFailedStart() {
        TestBackend.reset("tok")
        on("POST", "/api/payments/momo", """{"detail":"bad number"}""", 400)
        // 499 is one under the UGX 500 minimum; the second case has a valid amount but a blank
        // phone.
        for ((amount, phone, msg) in listOf(Triple("499", "0772123456", "Enter at least UGX 500"), Triple("500", " ", "Enter your Mobile Money number"))) {
            val vm = topupVm(amount, phone)
            vm.startTopup()
            waitFor { vm.topupMsg.value == msg }
            // Refused input leaves the state idle, and no payment request is sent.
            assertEquals("idle", vm.topupState.value)
        }
        assert(sent("POST", "/api/payments/momo").isEmpty())
        val vm = topupVm("500", "0772123456")
        vm.startTopup()
        waitFor { vm.topupState.value == "failed" }
        // The server's detail, bad number, is not shown; the fixed message is.
        assertEquals("Could not start the payment. Check the number and try again.", vm.topupMsg.value)
    }

    @Test fun topupPollsToSuccessToFailureAndToTimeout() {
        TestBackend.reset("tok")
        // 1100 reaches the view model only on a second balance request, so a successful payment
        // must lead to a reload.
        on("GET", "/api/billing/balance", """{"balance_ugx":100}""")
        on("GET", "/api/billing/balance", """{"balance_ugx":1100}""")
        on("POST", "/api/payments/momo", """{"status":"pending","reference":"r1"}""")
        val status = "/api/payments/momo/status/r1"
        fun answer(s: String) = on("GET", status, """{"reference":"r1","status":"$s","amount_ugx":1000}""")
        // The first status poll sees pending and the second sees success, which gives two status
        // requests.
        answer("pending"); answer("success")
        var vm = topupVm("1000", "0772123456")
        vm.startTopup()
        inVirtualTime { vm.topupState.value == "success" && vm.balance.value == 1100L }
        assertEquals("Payment received — balance updated.", vm.topupMsg.value)
        assertEquals(2, sent("GET", status).size)
        assertEquals("""{"amount_ugx":1000,"phone":"0772123456"}""", sent("POST", "/api/payments/momo")[0].body.readUtf8())

        TestBackend.reset("tok")
        on("POST", "/api/payments/momo", """{"status":"pending","reference":"r1"}""")
        // A poll that gets a 500 does not end the wait; the next poll's failed does.
        on("GET", status, "", 500); answer("failed")
        vm = topupVm("1000", "0772123456")
        vm.startTopup()
        inVirtualTime { vm.topupState.value == "failed" }
        assertEquals("Payment failed or was declined.", vm.topupMsg.value)

        TestBackend.reset("tok")
        on("POST", "/api/payments/momo", """{"status":"pending","reference":"r1"}""")
        // The status stays pending, so polling stops after 30 requests with a still-waiting
        // message and the state left pending.
        answer("pending")
        vm = topupVm("1000", "0772123456")
        vm.startTopup()
        inVirtualTime { vm.topupMsg.value?.startsWith("Still waiting") == true }
        assertEquals("pending", vm.topupState.value)
        assertEquals(30, sent("GET", status).size)
    }

    @Test fun bearerHeaderOnlyWithStoredToken() {
        for (token in listOf("tok", null)) {
            TestBackend.reset(token)
            // Creating the view model alone triggers the balance request.
            DialerViewModel()
            waitFor { sent("GET", "/api/billing/balance").isNotEmpty() }
            // With a token the header is "Bearer tok"; without one, no Authorization header is
            // sent.
            assertEquals(token?.let { "Bearer $it" }, sent("GET", "/api/billing/balance")[0].getHeader("Authorization"))
        }
    }
}
