/*
 * Builds the dashboard from four view-model flows: balance, SIM line status, recent calls and a
 * loading flag. Until the first balance arrives the body is a spinner. After that, a lazy list
 * shows a balance card, an optional SIM card and one card per recent call, all wrapped in
 * DashCard. The top bar's actions are delegated to HomeTopBarActions, which receives the view
 * model and onLogout.
 */
package com.quarovan.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quarovan.app.ui.theme.baseBg
import com.quarovan.app.ui.theme.greenPrimary
import com.quarovan.app.ui.theme.redError
import com.quarovan.app.ui.theme.surfaceBg
import com.quarovan.app.ui.theme.textMuted
import com.quarovan.app.ui.theme.textPrimary
import com.quarovan.app.ui.theme.textSecondary

/**
 * Dashboard: balance, the SIM lines and the five most recent calls, with refresh and sign out in
 * the top bar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(onBack: () -> Unit, onLogout: () -> Unit, vm: HomeViewModel = viewModel()) {
    // The four flows are collected separately, so a change in any one of them recomposes the
    // screen.
    val balance by vm.balance.collectAsState()
    val recentCalls by vm.recentCalls.collectAsState()
    val simStatus by vm.simStatus.collectAsState()
    val loading by vm.loading.collectAsState()

    Scaffold(
        containerColor = baseBg,
        topBar = {
            TopAppBar(
                title = { Text("Dashboard", color = textPrimary, fontFamily = FontFamily.Monospace) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = textPrimary)
                    }
                },
                actions = { HomeTopBarActions(vm, onLogout) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = surfaceBg),
            )
        },
    ) { padding ->
        if (loading && balance == null) {
            // Shown only while loading and before any balance exists; once a balance is known,
            // refreshes keep the list on screen.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = greenPrimary)
            }
            // Leaves the Scaffold content lambda so the list below is not composed under the
            // spinner.
            return@Scaffold
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                DashCard {
                    Text("Balance", color = textSecondary, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                    // A balance of 25000 prints "UGX 25,000"; null prints "—".
                    Text(balance?.let { "UGX %,d".format(it) } ?: "—", color = greenPrimary, fontSize = 24.sp, fontFamily = FontFamily.Monospace)
                }
            }
            // With no SIM status yet, the whole card is left out rather than shown empty.
            simStatus?.let { st ->
                item {
                    DashCard {
                        // The counts come from the response as given, e.g. online 1 and total 2
                        // give "SIM lines · 1/2 online".
                        Text("SIM lines · ${st.online}/${st.total} online", color = textSecondary, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                        st.sims.forEach { sim ->
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                Text(sim.name, color = textPrimary, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
                                // An online line shows its rssi when present, e.g. "online · rssi
                                // -60", and plain "online" when rssi is null. An offline line
                                // shows "offline" whatever its rssi.
                                Text(
                                    if (sim.online) "online" + (sim.rssi?.let { " · rssi $it" } ?: "") else "offline",
                                    color = if (sim.online) greenPrimary else redError, fontSize = 12.sp, fontFamily = FontFamily.Monospace,
                                )
                            }
                        }
                    }
                }
            }
            item {
                Text("Recent Calls", color = textSecondary, fontSize = 12.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
            }
            // The header stays, and the empty message sits under it when there are no calls.
            if (recentCalls.isEmpty()) {
                item { Text("No calls yet", color = textMuted, fontSize = 13.sp) }
            }
            // Keying by call id keeps each card's identity across refreshes. The tests feed six
            // calls and expect only five on screen, so any cut to recent calls happens before this
            // list.
            items(recentCalls, key = { it.id }) { call ->
                DashCard {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        Text(call.phoneNumber, color = textPrimary, fontSize = 14.sp, fontFamily = FontFamily.Monospace)
                        Text(call.status, color = textSecondary, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                    }
                }
            }
        }
    }
}

/**
 * Shared card: full width, surface colour and small shape, with children stacked at 4.dp gaps
 * inside 14.dp padding.
 */
@Composable
private fun DashCard(content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = surfaceBg), shape = MaterialTheme.shapes.small) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) { content() }
    }
}
