/*
 * Shows a list of past calls from a view model, with a header refresh button, and lets the user
 * call a number back or save it as a contact. HistoryScreen observes the view model's call list,
 * loading flag and error, and shows one of four views: a spinner, an error with retry, an empty
 * message or the list. Each row is drawn by CallRow, which picks a colour and icon from the call
 * status and builds a summary line with formatDuration. The save button passes the number to
 * openSave; a dialog shown while showSave is true edits saveName and calls saveContact, and any
 * saveMsg is shown as a toast and then cleared.
 */
package com.quarovan.app.ui.history

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallMade
import androidx.compose.material.icons.automirrored.filled.CallMissed
import androidx.compose.material.icons.filled.BookmarkAdd
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quarovan.app.api.CallRecord
import com.quarovan.app.ui.theme.baseBg
import com.quarovan.app.ui.theme.greenLight
import com.quarovan.app.ui.theme.greenPrimary
import com.quarovan.app.ui.theme.redError
import com.quarovan.app.ui.theme.surfaceBg
import com.quarovan.app.ui.theme.textMuted
import com.quarovan.app.ui.theme.textPrimary
import com.quarovan.app.ui.theme.textSecondary

@Composable
fun HistoryScreen(
    onDial: (String) -> Unit = {},
    vm: HistoryViewModel = viewModel(),
) {
    // Each value is collected as Compose state, so any change in the view model recomposes the
    // screen.
    val calls by vm.calls.collectAsState()
    val loading by vm.loading.collectAsState()
    val error by vm.error.collectAsState()

    Column(modifier = Modifier.fillMaxSize().background(baseBg)) {
        Surface(
            color = surfaceBg,
            shadowElevation = 1.dp,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Recent Calls", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                // Refresh is disabled while loading is true, so the header cannot start a second
                // load while the spinner is showing.
                IconButton(onClick = { vm.load() }, enabled = !loading) {
                    Icon(Icons.Default.Refresh, contentDescription = "Refresh", tint = greenPrimary)
                }
            }
        }

        when {
            // The branch order sets the priority: loading, then error, then empty, then the list.
            // A non-empty list stays hidden while loading is true or error is non-null.
            loading -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = greenPrimary)
                }
            }
            error != null -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The non-null assertion is needed because error is a delegated property
                        // and cannot be smart-cast. This branch is reached only after the error !=
                        // null check.
                        Text(error!!, color = redError, fontSize = 13.sp)
                        Spacer(Modifier.height(12.dp))
                        TextButton(onClick = { vm.load() }) { Text("Retry", color = greenLight) }
                    }
                }
            }
            calls.isEmpty() -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("No calls yet", color = textMuted, fontSize = 14.sp)
                }
            }
            else -> {
                LazyColumn(
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
                ) {
                    // Rows are keyed by call id so they keep their identity across reloads.
                    // LazyColumn requires unique keys, so two records with the same id would
                    // throw.
                    items(
                        calls,
                        key = { it.id },
                    ) { call ->
                        CallRow(
                            call = call,
                            onRedial = { onDial(call.phoneNumber) },
                            onSave = { vm.openSave(call.phoneNumber) },
                        )
                    }
                }
            }
        }
    }

    val ctx = LocalContext.current
    val saveMsg by vm.saveMsg.collectAsState()
    // The effect restarts whenever saveMsg changes and does nothing while it is null. Clearing the
    // message after the toast sets it back to null, so the same text arriving later changes the
    // key again and shows a new toast.
    LaunchedEffect(saveMsg) {
        saveMsg?.let {
            Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show()
            vm.clearSaveMsg()
        }
    }

    val showSave by vm.showSave.collectAsState()
    val saveTarget by vm.saveTarget.collectAsState()
    val saving by vm.saving.collectAsState()
    val saveError by vm.saveError.collectAsState()
    // Only showSave controls whether the dialog is visible. Dismissing or pressing Cancel calls
    // closeSave, and the flag is reset by the view model.
    if (showSave) {
        AlertDialog(
            onDismissRequest = { vm.closeSave() },
            title = { Text("Save Contact", color = textPrimary) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // If saveTarget is null, an empty string is shown instead.
                    Text(
                        saveTarget ?: "",
                        color = greenPrimary,
                        fontSize = 15.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                    // saveName is read and written through .value directly, so each keystroke
                    // writes the new text back into the view model's holder.
                    OutlinedTextField(
                        value = vm.saveName.value,
                        onValueChange = { vm.saveName.value = it },
                        label = { Text("Name", fontSize = 11.sp) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                    saveError?.let { Text(it, color = redError, fontSize = 12.sp) }
                }
            },
            confirmButton = {
                TextButton(onClick = { vm.saveContact() }, enabled = !saving) {
                    // While saving is true the confirm button is disabled and shows an ellipsis in
                    // place of "Save".
                    Text(if (saving) "…" else "Save", color = greenLight)
                }
            },
            dismissButton = {
                TextButton(onClick = { vm.closeSave() }) {
                    Text("Cancel", color = textMuted)
                }
            },
            containerColor = surfaceBg,
        )
    }
}

@Composable
private fun CallRow(call: CallRecord, onRedial: () -> Unit, onSave: () -> Unit) {
    // Statuses are matched as exact strings. Both "no-answer" and "no_answer" are drawn in red,
    // and any unlisted status uses the secondary text colour.
    val statusColor = when (call.status) {
        "completed" -> greenPrimary
        "failed", "no-answer", "busy", "no_answer" -> redError
        else -> textSecondary
    }
    // Only "completed" gets the outgoing icon. Every other status, including unknown ones, shows
    // the missed-call icon.
    val directionIcon = if (call.status == "completed") {
        Icons.AutoMirrored.Filled.CallMade
    } else {
        Icons.AutoMirrored.Filled.CallMissed
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.small,
        colors = CardDefaults.cardColors(containerColor = surfaceBg),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 14.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                directionIcon,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = statusColor,
            )

            Spacer(Modifier.width(12.dp))

            // weight(1f) gives this column the remaining width, which keeps the two 44dp buttons
            // at the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    call.phoneNumber,
                    color = textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = FontFamily.Monospace,
                )
                // The first 16 characters of an ISO-style timestamp "YYYY-MM-DDTHH:MM:SS" give
                // "YYYY-MM-DD  HH:MM", with the T replaced by two spaces. A shorter string is kept
                // whole by take, and null shows a dash.
                val ts = call.createdAt?.take(16)?.replace("T", "  ") ?: "—"
                // The duration is left out when it is null, zero or negative. For example, 125
                // seconds becomes " · 2m 5s".
                val dur = call.durationSec?.let { d ->
                    if (d > 0) " · ${formatDuration(d)}" else ""
                } ?: ""
                // The cost is appended only when it is positive. For example, 300 gives " · UGX
                // 300", and zero adds nothing.
                val cost = if (call.costUgx > 0) " · UGX ${call.costUgx}" else ""
                Text(
                    "$ts$dur$cost",
                    color = textSecondary,
                    fontSize = 11.sp,
                )
            }

            IconButton(
                onClick = onRedial,
                modifier = Modifier.size(44.dp),
            ) {
                // The callback passed in as onRedial calls onDial with this row's phone number.
                Icon(Icons.Default.Phone, "Call Back", tint = greenPrimary, modifier = Modifier.size(30.dp))
            }

            IconButton(
                onClick = onSave,
                modifier = Modifier.size(44.dp),
            ) {
                // onSave opens the save dialog for this row's number through openSave.
                Icon(Icons.Default.BookmarkAdd, "Save contact", tint = greenLight, modifier = Modifier.size(30.dp))
            }
        }
    }
}

/**
 * Minutes come from integer division and seconds from the remainder. For example, 125 gives "2m
 * 5s", 45 gives "45s" and 60 gives "1m 0s"; the minutes part is left out only when it is zero.
 */
private fun formatDuration(sec: Int): String {
    val m = sec / 60
    val s = sec % 60
    return if (m > 0) "${m}m ${s}s" else "${s}s"
}
