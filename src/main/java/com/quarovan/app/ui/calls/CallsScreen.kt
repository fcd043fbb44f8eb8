/*
 * Renders the calls screen, a quick-call form above a list of recent calls, both driven by
 * CallsViewModel. CallsScreen collects the view model's calls, assistants, loading and toast
 * values and passes them down to QuickCallCard and CallRow. QuickCallCard reads and writes the
 * form fields held on the view model (phoneNumber, selectedAssistantId, selectedGoip) and starts a
 * call through makeCall. The refresh action goes through load. Each toast message is shown once in
 * a snackbar and then cleared through clearToast.
 */
package com.quarovan.app.ui.calls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.quarovan.app.api.Assistant
import com.quarovan.app.api.CallRecord
import com.quarovan.app.ui.auth.authFieldColors
import com.quarovan.app.ui.theme.amberWarn
import com.quarovan.app.ui.theme.baseBg
import com.quarovan.app.ui.theme.bluePrimary
import com.quarovan.app.ui.theme.greenPrimary
import com.quarovan.app.ui.theme.redError
import com.quarovan.app.ui.theme.surfaceBg
import com.quarovan.app.ui.theme.textMuted
import com.quarovan.app.ui.theme.textPrimary
import com.quarovan.app.ui.theme.textSecondary

/**
 * Top-level screen composable. vm defaults to viewModel(), which returns the instance scoped to
 * the nearest ViewModelStoreOwner, so recomposition does not create a new view model and the form
 * fields it holds survive. onViewDetail receives the tapped call's id.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CallsScreen(
    onBack: () -> Unit,
    onViewDetail: (String) -> Unit,
    vm: CallsViewModel = viewModel(),
) {
    // collectAsState is called here without an initial value, which only compiles for a StateFlow.
    // Each line reads the flow's current value and recomposes this screen whenever that value
    // changes.
    val calls       by vm.calls.collectAsState()
    val assistants  by vm.assistants.collectAsState()
    val loading     by vm.loading.collectAsState()
    val toastMsg    by vm.toastMsg.collectAsState()
    // remember keeps one SnackbarHostState across recompositions, so a snackbar that is already
    // showing is not dropped when the screen redraws.
    val snackbar    = remember { SnackbarHostState() }

    // The effect restarts each time toastMsg changes. showSnackbar suspends until the snackbar is
    // dismissed or times out, so clearToast runs only after the message has been seen. If a new
    // message arrives while one is showing, the old effect is cancelled before it reaches
    // clearToast, its snackbar goes away, and the new message is shown and cleared instead. A
    // restart with a null value does nothing.
    LaunchedEffect(toastMsg) {
        toastMsg?.let { snackbar.showSnackbar(it); vm.clearToast() }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "Calls",
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Bold,
                        color = Color.White,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, "Back", tint = Color.White)
                    }
                },
                actions = {
                    IconButton(onClick = { vm.load() }) {
                        // Refresh only calls vm.load(). Any spinner comes from the loading flag
                        // the view model exposes, and the list below reacts to it.
                        Icon(Icons.Default.Refresh, "Refresh", tint = greenPrimary)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = surfaceBg),
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor  = baseBg,
    ) { innerPadding ->
        LazyColumn(
            modifier        = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentPadding  = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Quick call card
            item {
                // The card gets vm itself because it reads and writes the form fields on it. The
                // collected assistants and loading values are passed in so the card uses the same
                // snapshot as the rest of the screen.
                QuickCallCard(vm = vm, assistants = assistants, loading = loading)
            }

            // Section label
            item {
                Text(
                    text = "Recent Calls",
                    color = textSecondary,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.8.sp,
                )
            }

            // The spinner shows only while loading and no calls are held. With loading true and
            // five calls already loaded, the rows stay visible during a refresh. The "No calls
            // yet" message appears only when loading has finished and the list is empty.
            if (loading && calls.isEmpty()) {
                item {
                    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = greenPrimary)
                    }
                }
            } else if (calls.isEmpty()) {
                item {
                    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                        Text(
                            "No calls yet",
                            color = textMuted,
                            fontFamily = FontFamily.Monospace,
                            fontSize = 13.sp,
                        )
                    }
                }
            } else {
                // Keying by id keeps each row's identity stable when the list reorders. LazyColumn
                // throws if two calls share an id, so ids must be unique within the list.
                items(calls, key = { it.id }) { call ->
                    CallRow(call = call, onClick = { onViewDetail(call.id) })
                }
            }
        }
    }
}

/**
 * Form for placing a call. Its field values live on the view model, so only the dropdown
 * open/closed flags are local state here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun QuickCallCard(vm: CallsViewModel, assistants: List<Assistant>, loading: Boolean) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors   = CardDefaults.cardColors(containerColor = surfaceBg),
        shape    = RoundedCornerShape(8.dp),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                text = "Quick Call",
                color = greenPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace,
            )

            // Phone number
            OutlinedTextField(
                value = vm.phoneNumber.value,
                onValueChange = { vm.phoneNumber.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Phone Number") },
                leadingIcon = { Icon(Icons.Default.Phone, null) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true,
                colors = authFieldColors(),
            )

            // Assistant selector
            if (assistants.isNotEmpty()) {
                // expanded is remembered inside the if block. If assistants becomes empty, the
                // block leaves composition and the flag resets to closed.
                var expanded by remember { mutableStateOf(false) }
                // The selection is resolved by id on every composition. A null id, or an id
                // missing from the current list, leaves selected null and the field shows "Select
                // assistant".
                val selected = assistants.find { it.id == vm.selectedAssistantId.value }
                ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
                    // The field is read-only and ignores edits, so its text only mirrors the
                    // selection. The PrimaryNotEditable anchor makes a tap open the menu without
                    // raising the keyboard.
                    OutlinedTextField(
                        value         = selected?.name ?: "Select assistant",
                        onValueChange = {},
                        readOnly      = true,
                        modifier      = Modifier
                            .fillMaxWidth()
                            .menuAnchor(type = MenuAnchorType.PrimaryNotEditable, enabled = true),
                        label         = { Text("Assistant") },
                        trailingIcon  = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
                        colors        = authFieldColors(),
                    )
                    // ExposedDropdownMenu is a member of the box's scope, so it resolves here
                    // without an import.
                    ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                        // Choosing an entry stores its id on the view model and closes the menu.
                        // The field label then updates through the find above.
                        assistants.forEach { a ->
                            DropdownMenuItem(
                                text    = { Text(a.name, fontFamily = FontFamily.Monospace) },
                                onClick = { vm.selectedAssistantId.value = a.id; expanded = false },
                            )
                        }
                    }
                }
            }

            // GoIP line selector
            val goipOptions = listOf(null, "goip1", "goip2", "goip3", "goip4")
            // A null entry in goipOptions means automatic line choice. It is stored as null in
            // selectedGoip and shown as "Auto".
            var goipExpanded by remember { mutableStateOf(false) }
            // This selector shows even when no assistants exist. The field displays selectedGoip,
            // or "Auto" when it is null.
            ExposedDropdownMenuBox(expanded = goipExpanded, onExpandedChange = { goipExpanded = it }) {
                OutlinedTextField(
                    value         = vm.selectedGoip.value ?: "Auto",
                    onValueChange = {},
                    readOnly      = true,
                    modifier      = Modifier
                        .fillMaxWidth()
                        .menuAnchor(type = MenuAnchorType.PrimaryNotEditable, enabled = true),
                    label         = { Text("GoIP Line") },
                    trailingIcon  = { ExposedDropdownMenuDefaults.TrailingIcon(goipExpanded) },
                    colors        = authFieldColors(),
                )
                // Every option writes straight to selectedGoip, so picking "Auto" stores null
                // rather than a string.
                ExposedDropdownMenu(expanded = goipExpanded, onDismissRequest = { goipExpanded = false }) {
                    goipOptions.forEach { opt ->
                        DropdownMenuItem(
                            text    = { Text(opt ?: "Auto", fontFamily = FontFamily.Monospace) },
                            onClick = { vm.selectedGoip.value = opt; goipExpanded = false },
                        )
                    }
                }
            }

            // Call button
            Button(
                onClick = { vm.makeCall() },
                modifier = Modifier.fillMaxWidth(),
                enabled = vm.phoneNumber.value.isNotBlank() && vm.selectedAssistantId.value != null && !loading,
                colors   = ButtonDefaults.buttonColors(containerColor = greenPrimary, contentColor = baseBg),
            ) {
                // The button is enabled only when the phone number is not blank, an assistant id
                // is set and loading is false. With the number "  ", or with no assistant chosen,
                // it stays disabled. While loading, this branch shows inside a disabled button,
                // and the same flag also drives the list spinner.
                if (loading) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = Color(0xFF0A0A0A))
                    Spacer(Modifier.width(8.dp))
                    Text("Calling…", fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
                } else {
                    Text("Make Call", fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * One tappable summary row for a call. Colour depends only on the status string, and optional
 * fields are left out when null.
 */
@Composable
private fun CallRow(call: CallRecord, onClick: () -> Unit) {
    // Matching is exact and case-sensitive. "failed" and "error" share red, and "queued" and
    // "ringing" share blue. Any other value, such as "Completed" or "busy", falls to
    // textSecondary.
    val statusColor = when (call.status) {
        "completed"  -> greenPrimary
        "failed"     -> redError
        "queued"     -> bluePrimary
        "error"      -> redError
        "no_answer"  -> amberWarn
        "ringing"    -> bluePrimary
        else         -> textSecondary
    }

    // The whole card is clickable and runs onClick, which CallsScreen binds to onViewDetail with
    // this call's id.
    Card(
        onClick   = onClick,
        modifier  = Modifier.fillMaxWidth(),
        colors    = CardDefaults.cardColors(containerColor = surfaceBg),
        shape     = MaterialTheme.shapes.small,
    ) {
        // SpaceBetween pushes the icon and text group to the left edge and the duration and cost
        // column to the right edge.
        Row(
            modifier = Modifier
                .padding(14.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // The icon is decorative (null description) and takes the status colour, so a
                // failed call shows a red phone.
                Icon(
                    Icons.Default.Phone,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = statusColor,
                )
                Column {
                    Text(
                        text = call.phoneNumber,
                        color = textPrimary,
                        fontSize = 14.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        // The raw status string is shown as-is, coloured to match the icon.
                        Text(
                            text = call.status,
                            color = statusColor,
                            fontSize = 11.sp,
                            fontFamily = FontFamily.Monospace,
                        )
                        // The separator and line name appear only when goipLine is non-null.
                        // "goip2" renders as "· goip2", and a null line shows the status alone.
                        call.goipLine?.let {
                            Text(
                                text = "· $it",
                                color = textMuted,
                                fontSize = 11.sp,
                                fontFamily = FontFamily.Monospace,
                            )
                        }
                    }
                }
            }
            // End alignment right-aligns both lines, so the cost text sits flush right even when
            // the duration line is missing.
            Column(horizontalAlignment = Alignment.End) {
                // When durationSec is null only the cost line remains. A value of 42 renders as
                // "42s".
                call.durationSec?.let {
                    Text(
                        text = "${it}s",
                        color = textSecondary,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                }
                // costUgx goes through a string template with its plain toString, with no grouping
                // or rounding. For example, 1500 renders as "UGX 1500".
                Text(
                    text = "UGX ${call.costUgx}",
                    color = textMuted,
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
    }
}
