/*
 * Drives HumanCallViewModel through whole calls against the answers queued in TestBackend. Each
 * test queues the dial and status answers, starts the call, then advances the main looper's clock
 * so the watcher polls, and waits for the expected state. The dial answer names call c9 and room
 * room-9. Status polls therefore hit /api/calls/c9, and every ending is checked by a POST to
 * room-9's hang-up path. Answers for a route are used in order and the last one repeats, so one
 * status() call holds a state and two calls give a sequence.
 */
package com.quarovan.app

import android.app.Application
import android.hardware.Sensor
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.quarovan.app.ui.call.HumanCallState
import com.quarovan.app.ui.call.HumanCallState.CONNECTED
import com.quarovan.app.ui.call.HumanCallState.ENDED
import com.quarovan.app.ui.call.HumanCallState.ERROR
import com.quarovan.app.ui.call.HumanCallState.NO_ANSWER
import com.quarovan.app.ui.call.HumanCallState.RINGING
import com.quarovan.app.ui.call.HumanCallViewModel
import com.quarovan.app.ui.call.NearEarSensorListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** The live call's view model against the backend, and the near-ear rule. */
@RunWith(RobolectricTestRunner::class)
class HumanCallTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val phone = "+256772123456"
    /**
     * room-9 is the room_name in the dial answer from dialing(), so this path only sees the
     * hang-up for the call these tests start.
     */
    private val hangupPath = "/api/calls/dial/room-9/hangup"
    private fun hungUp() = TestBackend.sent("POST", hangupPath).isNotEmpty()

    /**
     * Queues one answer for the poll of c9, the call_id from the dial answer. Calling it twice
     * makes the first poll see the first status and every later poll see the second.
     */
    private fun status(s: String) = TestBackend.on("GET", "/api/calls/c9",
        """{"id":"c9","phone_number":"$phone","status":"$s","cost_ugx":0}""")

    /**
     * Returns right after start(), before the dial answer is handled, which the
     * hang-up-while-dialing test relies on.
     */
    private fun dialing(vm: HumanCallViewModel = HumanCallViewModel(app, phone)): HumanCallViewModel {
        TestBackend.on("POST", "/api/calls/dial",
            """{"call_id":"c9","room_name":"room-9","token":"t","ws_url":"wss://lk","phone_number":"$phone"}""")
        vm.start()
        return vm
    }

    private fun ringing(vm: HumanCallViewModel = HumanCallViewModel(app, phone)) =
        dialing(vm).also { TestBackend.waitFor { it.callState.value == RINGING } }

    /** One tick of the call watcher, then its network answer. */
    private fun poll(vm: HumanCallViewModel, state: HumanCallState) {
        // Advancing 1.5 s of virtual time lets the watcher's delayed step run; waitFor then keeps
        // idling until the answer from the network thread has set the state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        TestBackend.waitFor { vm.callState.value == state }
    }

    /**
     * Every test starts with no routes, no recorded requests and the token tok stored.
     */
    @Before fun signedIn() = TestBackend.reset(token = "tok")

    @Test fun dialRingsConnectsAndHangsUp() {
        status("in_progress")
        val vm = ringing()
        assertEquals(phone, JSONObject(TestBackend.sent("POST", "/api/calls/dial").single().body.readUtf8())["phone_number"])
        poll(vm, CONNECTED)
        vm.hangup()
        TestBackend.waitFor { vm.callState.value == ENDED && hungUp() }
    }

    @Test fun hangingUpWhileDialingStaysEnded() {
        val vm = dialing()
        vm.hangup()
        // The dial's answer arrives after the hang-up: its room and call are ended, not rung.
        TestBackend.waitFor { hungUp() }
        // Checked only once the hang-up request is seen, so a late dial answer has had its chance
        // to move the state.
        assertEquals(ENDED, vm.callState.value)
    }

    @Test fun serverEndsARingingCall() {
        for ((s, state, msg) in listOf(
            Triple("no_answer", NO_ANSWER, null), Triple("failed", ERROR, "Call failed"), Triple("completed", ENDED, null),
        )) {
            // Without this reset, the previous round's hang-up request would satisfy hungUp() at
            // once.
            TestBackend.reset(token = "tok")
            status(s)
            val vm = ringing()
            poll(vm, state)
            // Only failed carries a message; no_answer and completed leave errorMsg null.
            assertEquals(msg, vm.errorMsg.value)
            TestBackend.waitFor { hungUp() }
        }
    }

    @Test fun serverEndsAConnectedCall() {
        // The first poll takes in_progress off the queue; the second and later polls get
        // completed.
        status("in_progress"); status("completed")
        val vm = ringing()
        // Toggled while ringing; the last check expects isSpeaker to be false once the server ends
        // the call.
        vm.toggleSpeaker()
        poll(vm, CONNECTED)
        poll(vm, ENDED)
        // The room is left and the speaker route reset.
        TestBackend.waitFor { hungUp() && !vm.isSpeaker.value }
    }

    @Test fun refusedDialShowsTheServerDetail() {
        TestBackend.on("POST", "/api/calls/dial", """{"detail":"Insufficient balance"}""", 402)
        val vm = HumanCallViewModel(app, phone)
        vm.start()
        TestBackend.waitFor { vm.callState.value == ERROR }
        assertEquals("Insufficient balance", vm.errorMsg.value)
    }

    @Test fun clearingMidCallHangsUp() {
        val store = ViewModelStore()
        // Built through a ViewModelStore and the Factory, so store.clear() runs the view model's
        // clearing path.
        ringing(ViewModelProvider(store, HumanCallViewModel.Factory(app, phone))[HumanCallViewModel::class.java])
        store.clear()
        // The clean-up runs on Dispatchers.IO: wait in real time.
        TestBackend.waitFor { hungUp() }
    }

    @Test fun nearEarOnlyBelowMaxRangeAndBelowFive() {
        val near = mutableStateOf(false)
        // near is shared across reads, so a reading that leaves it unchanged returns the previous
        // result.
        fun read(max: Float, vararg v: Float): Boolean {
            val sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY).also { shadowOf(it).setMaximumRange(max) }
            val e = SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(0f)).build()
            // Overwrites the builder's values with v, so any length, including none, reaches the
            // listener.
            ReflectionHelpers.setField(e, "values", v)
            NearEarSensorListener(sensor, near).onSensorChanged(e)
            return near.value
        }
        // Traced: 4 is below 8 and below five, giving true; 5 is not below five; 4 is not below
        // the range 3; 2 is below both; no values keeps the previous true.
        assertEquals(
            listOf(true, false, false, true, true),
            listOf(read(8f, 4f), read(8f, 5f), read(3f, 4f), read(3f, 2f), read(3f /* empty: unchanged */)),
        )
    }
}
