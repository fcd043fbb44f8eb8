/*
 * Renders the account tab from three view-model flows (profile, balance, loading) and from a
 * separate set of top-up flows that drive a Mobile Money dialog drawn over the page. Profile and
 * balance fill two cards. The Top up button asks the view model to open the dialog, whose fields
 * write straight into view-model state and whose Pay button calls startTopup. Four text links hand
 * a route string to onOpen, and Sign out calls onLogout unchanged. While a top-up is requesting or
 * pending, Pay is disabled and a spinner shows.
 */
package com.quarovan.app.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quarovan.app.ui.theme.baseBg
import com.quarovan.app.ui.theme.greenPrimary
import com.quarovan.app.ui.theme.redError
import com.quarovan.app.ui.theme.surfaceBg
import com.quarovan.app.ui.theme.textMuted
import com.quarovan.app.ui.theme.textPrimary
import com.quarovan.app.ui.theme.textSecondary

/**
 * Account tab: profile, balance with the Mobile Money top-up, links to the business screens
 * (onOpen takes their route) and sign out.
 */
@Composable
fun AccountScreen(onLogout: () -> Unit, onOpen: (String) -> Unit, vm: AccountViewModel = viewModel()) {
    // Each collectAsState recomposes the screen when the view model emits, so nothing here loads
    // data itself.
    val profile by vm.profile.collectAsState()
    val balance by vm.balance.collectAsState()
    val loading by vm.loading.collectAsState()

    Column(Modifier.fillMaxSize().background(baseBg)) {
        Surface(color = surfaceBg, shadowElevation = 1.dp) {
            Text(
                "Account", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 16.dp),
            )
        }
        // The spinner replaces the page only on the first load, before any profile exists; a later
        // reload keeps the old content on screen. return@Column ends only this Column's lambda, so
        // the top-up dialog below is still composed.
        if (loading && profile == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = greenPrimary) }
            return@Column
        }
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = surfaceBg), shape = MaterialTheme.shapes.small) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // A missing profile shows "—". Phone and company also fall back to "—" when
                    // blank, so an empty string never leaves "Phone: " bare.
                    Text(profile?.email ?: "—", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    Text("Phone: ${profile?.phone?.takeIf { it.isNotBlank() } ?: "—"}", color = textSecondary, fontSize = 13.sp)
                    Text("Company: ${profile?.companyName?.takeIf { it.isNotBlank() } ?: "—"}", color = textSecondary, fontSize = 13.sp)
                }
            }
            Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = surfaceBg), shape = MaterialTheme.shapes.small) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Balance", color = textSecondary, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                    // %,d groups digits, so a balance of 25000 reads "UGX 25,000", with the
                    // separator following the default locale; null shows "—".
                    Text(
                        balance?.let { "UGX %,d".format(it) } ?: "—",
                        color = greenPrimary, fontSize = 24.sp, fontFamily = FontFamily.Monospace,
                    )
                    // Only asks the view model to open; the dialog appears when vm.showTopup turns
                    // true.
                    Button(
                        onClick = { vm.openTopup() }, modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = greenPrimary, contentColor = baseBg),
                    ) { Text("Top up") }
                }
            }
            // The first of each pair is the route given to onOpen and the second is the label
            // shown; tests find the links by these labels.
            listOf("dashboard" to "Dashboard", "ai_calls" to "AI Calls", "assistants" to "Assistants", "transcripts" to "Transcripts")
                .forEach { (route, label) ->
                    TextButton(onClick = { onOpen(route) }, modifier = Modifier.fillMaxWidth()) {
                        Text(label, color = greenPrimary, fontSize = 14.sp, modifier = Modifier.fillMaxWidth())
                    }
                }
            // onLogout is passed through untouched, so what signing out clears is decided by the
            // caller.
            Button(
                onClick = onLogout, modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = surfaceBg, contentColor = redError),
            ) { Text("Sign out") }
        }
    }

    // Collected outside the page Column, so the dialog state is read even while the page shows its
    // first-load spinner.
    val showTopup by vm.showTopup.collectAsState()
    val topupState by vm.topupState.collectAsState()
    val topupMsg by vm.topupMsg.collectAsState()
    // A request is in flight while requesting or pending, so it can't be sent twice.
    val busy = topupState == "requesting" || topupState == "pending"
    // The dialog exists only while showTopup is true. Tapping outside it and pressing Close both
    // go through closeTopup.
    if (showTopup) {
        AlertDialog(
            onDismissRequest = { vm.closeTopup() },
            title = { Text("Top up with Mobile Money", color = textPrimary) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The text lives in vm.topupAmount, not in local state. KeyboardType.Number
                    // only picks the keyboard and does not stop other characters being typed.
                    OutlinedTextField(
                        vm.topupAmount.value, { vm.topupAmount.value = it }, modifier = Modifier.fillMaxWidth(),
                        label = { Text("Amount (UGX)") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                    OutlinedTextField(
                        vm.topupPhone.value, { vm.topupPhone.value = it }, modifier = Modifier.fillMaxWidth(),
                        label = { Text("Mobile Money number") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    )
                    if (busy) CircularProgressIndicator(color = greenPrimary)
                    topupMsg?.let {
                        // The message colour follows the state: "success" is green, "failed" and
                        // "idle" are red, and any other state, such as requesting or pending, is
                        // grey.
                        val color = when (topupState) {
                            "success" -> greenPrimary
                            "failed", "idle" -> redError
                            else -> textSecondary
                        }
                        Text(it, color = color, fontSize = 13.sp)
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { vm.startTopup() }, enabled = !busy) { Text("Pay", color = greenPrimary) }
            },
            dismissButton = {
                TextButton(onClick = { vm.closeTopup() }) { Text("Close", color = textMuted) }
            },
            containerColor = surfaceBg,
        )
    }
}
