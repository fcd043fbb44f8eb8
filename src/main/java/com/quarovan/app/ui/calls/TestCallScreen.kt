/*
 * Presents a test call driven entirely by TestCallViewModel. It shows the assistant's name, the
 * view model's status line, any error, and one button chosen by the call state. Start calls
 * vm.startCall and Hang up calls vm.hangup; the screen holds no state of its own.
 */
package com.quarovan.app.ui.calls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quarovan.app.ui.theme.baseBg
import com.quarovan.app.ui.theme.greenPrimary
import com.quarovan.app.ui.theme.redError
import com.quarovan.app.ui.theme.surfaceBg
import com.quarovan.app.ui.theme.textPrimary
import com.quarovan.app.ui.theme.textSecondary

/**
 * A test call with one assistant in a LiveKit room. vm is built by the caller from the assistant
 * id.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TestCallScreen(onBack: () -> Unit, vm: TestCallViewModel) {
    // Four flows are read, and any change in one recomposes the title, status, error and button
    // together.
    val state by vm.state.collectAsState()
    val assistant by vm.assistant.collectAsState()
    val statusText by vm.statusText.collectAsState()
    val errorMsg by vm.errorMsg.collectAsState()

    Scaffold(
        containerColor = baseBg,
        topBar = {
            TopAppBar(
                title = { Text("Test Call", color = textPrimary, fontFamily = FontFamily.Monospace) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = textPrimary)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = surfaceBg),
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // Until the assistant has loaded, the generic "Assistant" stands in as the title.
            Text(assistant?.name ?: "Assistant", color = textPrimary, fontSize = 22.sp, fontFamily = FontFamily.Monospace)
            // The status wording comes from the view model; the tests wait for texts such as
            // "Ready", "Connected · Sales Bot" and "Call ended".
            Text(statusText, color = textSecondary, fontSize = 14.sp, fontFamily = FontFamily.Monospace)
            // The error line appears only while errorMsg is non-null.
            errorMsg?.let { Text(it, color = redError, fontSize = 13.sp, textAlign = TextAlign.Center) }
            // Each state maps to at most one control, so start and hang-up are never offered
            // together.
            when (state) {
                // A new call can start from idle, after an ended call or after an error, so
                // retrying needs no reset.
                TestCallState.IDLE, TestCallState.ENDED, TestCallState.ERROR -> Button(
                    onClick = { vm.startCall() }, modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = greenPrimary, contentColor = baseBg),
                ) { Text("Start test call") }
                // Hang up is offered while still connecting, so a call can be cancelled before the
                // room is joined. hangingUpWhileConnectingStaysEnded checks that a late start
                // answer then leaves the state ENDED.
                TestCallState.CONNECTING, TestCallState.CONNECTED -> Button(
                    onClick = { vm.hangup() }, modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = redError, contentColor = textPrimary),
                ) { Text("Hang up") }
                // No button is shown while LOADING, so nothing can be started before the view
                // model leaves that state.
                TestCallState.LOADING -> Unit
            }
        }
    }
}
