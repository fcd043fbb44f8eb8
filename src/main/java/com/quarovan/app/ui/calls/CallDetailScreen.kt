/*
 * Shows one call fetched by the view model. While loading it shows a spinner; when loading has
 * finished with no call it shows a not-found message; otherwise it shows a lazy list of the call's
 * fields followed by its transcript lines. The screen only reads vm.call and vm.loading, and
 * onBack is called from the top bar arrow.
 */
package com.quarovan.app.ui.calls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quarovan.app.ui.theme.baseBg
import com.quarovan.app.ui.theme.greenPrimary
import com.quarovan.app.ui.theme.redError
import com.quarovan.app.ui.theme.surfaceBg
import com.quarovan.app.ui.theme.textMuted
import com.quarovan.app.ui.theme.textPrimary
import com.quarovan.app.ui.theme.textSecondary

/**
 * One call with its transcript. vm is built by the caller from the call id.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CallDetailScreen(onBack: () -> Unit, vm: CallDetailViewModel) {
    // Both flows are collected here, and the body below is chosen from their current pair of
    // values.
    val call by vm.call.collectAsState()
    val loading by vm.loading.collectAsState()

    Scaffold(
        containerColor = baseBg,
        topBar = {
            TopAppBar(
                title = { Text("Call Detail", color = textPrimary, fontFamily = FontFamily.Monospace) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = textPrimary)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = surfaceBg),
            )
        },
    ) { padding ->
        val c = call
        // Order matters. loading is checked first, so a call left from before is hidden while a
        // reload runs, and "Call not found" appears only once loading is false and call is still
        // null.
        when {
            loading -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = greenPrimary)
            }
            c == null -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("Call not found", color = textMuted)
            }
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The phone number and status head the list as two separate lazy items.
                item { Text(c.phoneNumber, color = textPrimary, fontSize = 22.sp, fontFamily = FontFamily.Monospace) }
                item { Text(c.status, color = greenPrimary, fontSize = 13.sp, fontFamily = FontFamily.Monospace) }
                // Each label is paired with a nullable value, and null prints as "—". For example,
                // duration_sec 42 becomes "Duration: 42s", a missing end time gives "Ended: —",
                // and cost 120 gives "Cost: UGX 120".
                listOf(
                    "Line" to c.goipLine, "Started" to c.startedAt, "Ended" to c.endedAt,
                    "Duration" to c.durationSec?.let { "${it}s" }, "Cost" to "UGX ${c.costUgx}",
                ).forEach { (label, value) ->
                    item { Text("$label: ${value ?: "—"}", color = textSecondary, fontSize = 13.sp) }
                }
                // The error row is added only when the call carries an error text.
                c.error?.let { item { Text(it, color = redError, fontSize = 13.sp) } }
                item { Text("Transcript", color = textSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace) }
                // A null transcript is treated as empty, which puts the "No transcript" row in
                // place of the lines.
                val transcript = c.transcript.orEmpty()
                if (transcript.isEmpty()) item { Text("No transcript", color = textMuted, fontSize = 13.sp) }
                // Each entry prints as role then text, e.g. "user: Hello". Only the role
                // "assistant" is green; any other role uses the primary text colour.
                items(transcript) { e ->
                    Text("${e.role}: ${e.text}", color = if (e.role == "assistant") greenPrimary else textPrimary, fontSize = 13.sp)
                }
            }
        }
    }
}
