/*
 * Drives an outbound call screen from a view model that is created with the dialled number, shows
 * the state flows it exposes and sends the user's mute, speaker and hang-up taps back to it. The
 * call is started only once microphone permission is confirmed, either already granted or granted
 * through the system prompt. A refusal is passed to the view model as a failure instead. Each call
 * state picks the label, the tint of the central circle and the set of controls. Ended and
 * no-answer states close the screen on their own after a pause. For use at the ear, the screen
 * holds a proximity wake lock, listens to the proximity sensor, sets the window brightness to zero
 * and covers everything with a black overlay that swallows touches.
 */
package com.quarovan.app.ui.call

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.PowerManager
import android.view.WindowManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicNone
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.PhoneDisabled
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quarovan.app.ui.theme.amberWarn
import com.quarovan.app.ui.theme.baseBg
import com.quarovan.app.ui.theme.greenDark
import com.quarovan.app.ui.theme.greenPrimary
import com.quarovan.app.ui.theme.raisedBg
import com.quarovan.app.ui.theme.redError
import com.quarovan.app.ui.theme.surfaceBg
import com.quarovan.app.ui.theme.textMuted
import com.quarovan.app.ui.theme.textPrimary
import com.quarovan.app.ui.theme.textSecondary
import io.livekit.android.room.participant.ConnectionQuality
import kotlinx.coroutines.delay

/**
 * Full-screen outbound call screen.
 *
 *   1. Mic permission
 *   2. Dialing
 *   3. Ringing
 *   4. Connected — live conversation with mute / speaker / hang-up controls
 *   5. Ended / no answer — auto-dismiss; error — Close button
 */
@Composable
fun HumanCallScreen(phoneNumber: String, onFinished: () -> Unit) {
    // The context serves the permission check and the system-service lookups, and is cast to an
    // Activity further down for the brightness changes.
    val context = LocalContext.current
    // viewModel() only calls the factory when this owner has no view model yet, so the phone
    // number from the first composition is the one the view model gets.
    val app = context.applicationContext as Application
    val vm: HumanCallViewModel = viewModel(
        factory = HumanCallViewModel.Factory(app, phoneNumber),
    )

    // Each collectAsState recomposes the screen when its flow emits, and callState picks almost
    // every branch of the layout below.
    val callState by vm.callState.collectAsState()
    val errorMsg by vm.errorMsg.collectAsState()
    val elapsedSec by vm.elapsedSec.collectAsState()
    val isMuted by vm.isMuted.collectAsState()
    val isSpeaker by vm.isSpeaker.collectAsState()
    val quality by vm.quality.collectAsState()
    val latencyMs by vm.latencyMs.collectAsState()

    // The launcher is registered during composition, which is required before launch() can be
    // called from the effect below.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) vm.start() else vm.failNoMic()
    }
    // Keyed on Unit, this runs once when the screen enters composition: start() is called right
    // away if the permission is held, and otherwise from the launcher callback.
    LaunchedEffect(Unit) {
        val hasMic = ContextCompat.checkSelfPermission(
            context, Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
        if (hasMic) vm.start() else permLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }

    // Auto-dismiss terminal states after a short beat
    LaunchedEffect(callState) {
        // Because the effect is keyed on callState, any state change cancels a pending delay.
        // ERROR is left out on purpose, so a failed call waits for Close.
        if (callState == HumanCallState.ENDED || callState == HumanCallState.NO_ANSWER) {
            delay(2200)
            onFinished()
        }
    }

    // Near-ear: the proximity sensor darkens the screen (screenBrightness=0f)
    // while the handset is at your face and lights it again when raised.
    // A proximity wake lock is held as well where the device supports it.
    // No proximity sensor → the sensor listener is skipped.
    val nearEar = remember { mutableStateOf(false) }
    // as? yields null when the context is not an Activity, and the brightness effect then changes
    // nothing.
    val activity = context as? Activity
    DisposableEffect(Unit) {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // The wake lock is created only when the device supports the proximity level. Any
        // throwable gives null, so the sensor setup still runs without a lock.
        val wl: PowerManager.WakeLock? = try {
            if (pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "ugatalk:call")
            } else null
        } catch (_: Throwable) { null }
        // 60 * 60_000L is 3,600,000 ms, one hour. A timed acquire lets the framework drop the lock
        // after that even if it is never released.
        try { wl?.acquire(60 * 60_000L) } catch (_: Throwable) {}
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        // The sensor is null when there is no sensor service or no proximity sensor.
        val sensor = sm?.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        // A reading below the max range (and below 5) means near; max range means far.
        val listener = NearEarSensorListener(sensor, nearEar)
        // The nearEar state handed to the listener is the one that keys the brightness effect and
        // the touch-blocking overlay.
        if (sensor != null) sm?.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        // Unregisters the listener and releases the lock only if it is still held.
        SensorDisposable(this, sm, listener, wl)
    }
    // Keyed on nearEar.value, so every flip disposes the previous effect before the new brightness
    // is applied.
    DisposableEffect(nearEar.value) {
        val w = activity?.window
        val lp = w?.attributes
        if (w != null && lp != null) {
            // 0f = backlight off while the handset is at your ear; -1f lights
            // it again on pull-away. Window-scoped → screen stays on, just dark.
            lp.screenBrightness = if (nearEar.value) 0f else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            // Assigning the attributes back to the window is what makes it take the change;
            // editing lp alone does not.
            w.attributes = lp
        }
        // The returned DisposableEffectResult runs when nearEar changes and when the screen leaves
        // composition.
        BrightnessRestoreDisposable(activity)
    }

    Box(
        modifier = Modifier.fillMaxSize().background(baseBg),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Spacer(Modifier.height(40.dp))

            // Status label
            val statusText = when (callState) {
                // DIALING and RINGING leave the label empty because the central circle already
                // shows "Calling" or "Ringing". As a when expression over the enum, it must name
                // every state.
                HumanCallState.DIALING   -> ""
                HumanCallState.RINGING   -> ""
                HumanCallState.CONNECTED -> "Connected"
                HumanCallState.NO_ANSWER -> "No answer"
                HumanCallState.ENDED     -> "Call ended"
                HumanCallState.ERROR     -> "Call failed"
            }
            val statusColor = when (callState) {
                HumanCallState.CONNECTED  -> greenPrimary
                HumanCallState.NO_ANSWER,
                HumanCallState.ERROR      -> redError
                else                      -> textSecondary
            }
            Text(
                text = statusText,
                color = statusColor,
                fontSize = 14.sp,
                fontFamily = FontFamily.Monospace,
            )

            // Phone number
            Text(
                text = phoneNumber,
                color = textPrimary,
                fontSize = 28.sp,
                fontWeight = FontWeight.Light,
                fontFamily = FontFamily.Monospace,
                textAlign = TextAlign.Center,
            )

            // Call timer (Connected only)
            if (callState == HumanCallState.CONNECTED) {
                // Example: elapsedSec = 3725 gives h = 1, m = 2, s = 5, shown as "1:02:05". With
                // 125 seconds h is 0, so it shows "02:05".
                val h = elapsedSec / 3600
                val m = (elapsedSec % 3600) / 60
                val s = elapsedSec % 60
                val timeText = if (h > 0) "%d:%02d:%02d".format(h, m, s)
                               else "%02d:%02d".format(m, s)
                Text(
                    text = timeText,
                    color = greenPrimary,
                    fontSize = 22.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }

            // Network-quality indicator (bars + latency). Shown while the
            // call is ringing or connected; lets the user see at a glance
            // whether the audio path is healthy.
            if (callState == HumanCallState.RINGING || callState == HumanCallState.CONNECTED) {
                // Only the ringing and connected states show the quality and latency that the view
                // model reports.
                ConnectionIndicator(quality = quality, latencyMs = latencyMs)
            }

            Spacer(Modifier.height(8.dp))

            // Central visual — a status circle tinted by call state.
            val darkColor = when (callState) {
                // Failure states use red at 18% alpha so the red icon inside stays readable
                // against the circle.
                HumanCallState.CONNECTED  -> greenDark
                HumanCallState.NO_ANSWER,
                HumanCallState.ERROR      -> redError.copy(alpha = 0.18f)
                else                      -> surfaceBg
            }
            Box(
                modifier = Modifier
                    .size(140.dp)
                    .clip(CircleShape)
                    .background(darkColor),
                contentAlignment = Alignment.Center,
            ) {
                // The centre shows text while the call is being set up and an icon once it has an
                // outcome. In the connected state the mic icon mirrors isMuted.
                when (callState) {
                    HumanCallState.DIALING ->
                        Text("Calling", color = greenPrimary, fontSize = 24.sp, fontWeight = FontWeight.Light, fontFamily = FontFamily.Monospace)
                    HumanCallState.RINGING ->
                        Text("Ringing", color = greenPrimary, fontSize = 24.sp, fontWeight = FontWeight.Light, fontFamily = FontFamily.Monospace)
                    HumanCallState.CONNECTED ->
                        Icon(
                            imageVector = if (isMuted) Icons.Filled.MicOff else Icons.Filled.MicNone,
                            contentDescription = null,
                            modifier = Modifier.size(58.dp),
                            tint = greenPrimary,
                        )
                    HumanCallState.NO_ANSWER ->
                        Icon(Icons.Filled.PhoneDisabled, null, modifier = Modifier.size(50.dp), tint = redError)
                    HumanCallState.ENDED ->
                        Icon(Icons.Filled.CallEnd, null, modifier = Modifier.size(52.dp), tint = textSecondary)
                    HumanCallState.ERROR ->
                        Icon(Icons.Filled.ErrorOutline, null, modifier = Modifier.size(52.dp), tint = redError)
                }
            }

            Spacer(Modifier.height(8.dp))

            // Any non-null error message is shown whatever the state, below the circle.
            errorMsg?.let {
                Text(text = it, color = redError, fontSize = 13.sp, textAlign = TextAlign.Center)
            }

            // Controls
            when (callState) {
                // Before the call connects, hang-up is the only control.
                HumanCallState.DIALING,
                HumanCallState.RINGING -> {
                    HangUpButton(onClick = { vm.hangup() })
                }
                // Mute and speaker only toggle view-model state, and the icons, labels and colours
                // follow the flows collected above.
                HumanCallState.CONNECTED -> {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(24.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CallActionButton(
                            icon = if (isMuted) Icons.Filled.MicOff else Icons.Filled.Mic,
                            label = if (isMuted) "Unmute" else "Mute",
                            tint = if (isMuted) amberWarn else textSecondary,
                            bgColor = if (isMuted) amberWarn.copy(alpha = 0.18f) else raisedBg,
                            size = 60,
                            onClick = { vm.toggleMute() },
                        )
                        CallActionButton(
                            icon = Icons.Filled.VolumeUp,
                            label = "Speaker",
                            tint = if (isSpeaker) greenPrimary else textSecondary,
                            bgColor = if (isSpeaker) greenDark else raisedBg,
                            size = 60,
                            onClick = { vm.toggleSpeaker() },
                        )
                        HangUpButton(onClick = { vm.hangup() })
                    }
                }
                HumanCallState.NO_ANSWER,
                HumanCallState.ENDED,
                HumanCallState.ERROR -> {
                    // Close calls onFinished directly, so ended and no-answer screens can be
                    // closed before their 2200 ms timer runs out.
                    Button(
                        onClick = onFinished,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = surfaceBg, contentColor = textPrimary),
                    ) { Text("Close", fontFamily = FontFamily.Monospace) }
                }
            }
        }

        // Black overlay while the handset is at the ear; swallows all touches
        // so a cheek can't press the buttons.
        if (nearEar.value) {
            // Declared after the Column inside the same Box, so it draws on top and receives
            // touches first.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black)
                    .pointerInput(Unit) {
                        // Every pointer change is consumed so no touch reaches the controls
                        // underneath, until the overlay leaves composition.
                        awaitPointerEventScope { consumePointerEvents() }
                    },
            )
        }
    }
}

/** Connection-health readout — a cellular-style bar gauge + quality word
 *  (+ measured round-trip latency when the transport reports it). Colour
 *  shifts green → amber → red as the path degrades. */
@Composable
private fun ConnectionIndicator(quality: ConnectionQuality, latencyMs: Int?) {
    // Any quality value not listed here falls back to "Checking" with no bars lit.
    val (label, color, bars) = when (quality) {
        ConnectionQuality.EXCELLENT -> Triple("Strong", greenPrimary, 3)
        ConnectionQuality.GOOD      -> Triple("Good", greenPrimary, 2)
        ConnectionQuality.POOR      -> Triple("Weak", amberWarn, 1)
        ConnectionQuality.LOST      -> Triple("Reconnecting", redError, 0)
        else                        -> Triple("Checking", textMuted, 0)
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        SignalBars(litBars = bars, color = color)
        Text(label, color = color, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        // Latency is shown only when non-null. Under 150 ms is green, 150 to 299 is amber and 300
        // or more is red, so 150 shows amber.
        latencyMs?.let { ms ->
            Text(
                "· $ms ms",
                color = if (ms < 150) greenPrimary else if (ms < 300) amberWarn else redError,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}

/** 3-bar phone-style signal gauge. `litBars` of 3 are filled with `color`. */
@Composable
private fun SignalBars(litBars: Int, color: Color) {
    Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
        // Bar i is lit when i < litBars. For example, litBars = 2 lights the 6 dp and 10 dp bars
        // and dims the 14 dp bar. Zero leaves all three dim.
        listOf(6.dp, 10.dp, 14.dp).forEachIndexed { i, h ->
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .height(h)
                    .clip(RoundedCornerShape(1.dp))
                    .background(if (i < litBars) color else textMuted.copy(alpha = 0.3f)),
            )
        }
    }
}

/**
 * This is a larger, red CallActionButton, so hang-up looks the same in the ringing and connected
 * layouts.
 */
@Composable
private fun HangUpButton(onClick: () -> Unit) {
    CallActionButton(
        icon = Icons.Filled.CallEnd,
        label = "Hang up",
        tint = textPrimary,
        bgColor = redError,
        size = 72,
        onClick = onClick,
    )
}

/**
 * Draws a circular tappable Surface with a caption underneath. size is given in dp and scales the
 * icon.
 */
@Composable
private fun CallActionButton(
    icon: ImageVector,
    label: String,
    tint: Color,
    bgColor: Color,
    size: Int,
    onClick: () -> Unit,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        Surface(
            onClick = onClick,
            modifier = Modifier.size(size.dp),
            shape = CircleShape,
            color = bgColor,
        ) {
            Box(contentAlignment = Alignment.Center) {
                // The icon takes 44% of the circle: 60 dp gives 26.4 dp and 72 dp gives 31.68 dp.
                // The label also serves as the accessibility description.
                Icon(icon, contentDescription = label, modifier = Modifier.size((size * 0.44f).dp), tint = tint)
            }
        }
        Spacer(Modifier.height(4.dp))
        // The caption repeats the label under the circle and always uses the secondary text
        // colour, whatever the button's tint.
        Text(label, color = textSecondary, fontSize = 11.sp)
    }
}
