/*
 * Shows the assistants held by AssistantsViewModel as a list, and lets the user create, edit,
 * delete or start a test call on each one. The four view model flows drive what the body shows: a
 * spinner, an error, an empty prompt or the list. Local remembered state tracks which overlay is
 * open. Card buttons and dialog buttons only change that local state or call vm.load,
 * vm.createOrUpdate and vm.delete, while a test call passes the assistant id to the caller's
 * onTestCall. AssistantCard draws one row, and AssistantDialog keeps its own form state until Save
 * builds an AssistantCreateRequest.
 */
package com.quarovan.app.ui.assistants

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quarovan.app.api.Assistant
import com.quarovan.app.api.AssistantCreateRequest
import com.quarovan.app.api.VoiceConfig
import com.quarovan.app.ui.auth.authFieldColors
import com.quarovan.app.ui.theme.baseBg
import com.quarovan.app.ui.theme.greenDark
import com.quarovan.app.ui.theme.greenLight
import com.quarovan.app.ui.theme.greenPrimary
import com.quarovan.app.ui.theme.redError
import com.quarovan.app.ui.theme.surfaceBg
import com.quarovan.app.ui.theme.textMuted
import com.quarovan.app.ui.theme.textPrimary
import com.quarovan.app.ui.theme.textSecondary

// ── Assistants list ────────────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AssistantsScreen(
    onBack: () -> Unit,
    onTestCall: (assistantId: String) -> Unit = {},
    vm: AssistantsViewModel = viewModel(),
) {
    // Each collected flow triggers recomposition when it emits, so the when-branches below
    // re-evaluate against the latest loading, error and list values together.
    val assistants by vm.assistants.collectAsState()
    val loading    by vm.loading.collectAsState()
    val error      by vm.error.collectAsState()
    val toastMsg   by vm.toastMsg.collectAsState()

    // showDialog opens the shared create/edit dialog; editingAssistant decides its mode, with null
    // meaning create and a non-null value meaning edit of that assistant.
    var showDialog    by remember { mutableStateOf(false) }
    var editingAssistant by remember { mutableStateOf<Assistant?>(null) }
    // A non-null deleteTarget is what shows the delete confirmation, so clearing it to null is how
    // every path closes that dialog.
    var deleteTarget  by remember { mutableStateOf<Assistant?>(null) }
    var testCallTarget by remember { mutableStateOf<Assistant?>(null) }

    val snackbar = remember { SnackbarHostState() }

    // Keyed on the message, so a new non-null message restarts the effect. showSnackbar suspends
    // until the snackbar is dismissed or times out, and only then is clearToast called. If the
    // message changes mid-display, the coroutine is cancelled before clearToast runs for the older
    // one.
    LaunchedEffect(toastMsg) {
        toastMsg?.let {
            snackbar.showSnackbar(it)
            vm.clearToast()
        }
    }

    // The floating button and the empty-state button both reset editingAssistant to null before
    // opening the dialog, so a previous edit never leaks into a new-assistant form.
    Scaffold(
        containerColor = baseBg,
        topBar = {
            TopAppBar(
                title = {
                    Text("ASSISTANTS", color = textPrimary, fontFamily = FontFamily.Monospace)
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = textPrimary)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = surfaceBg),
                actions = {
                    IconButton(onClick = vm::load) {
                        Icon(Icons.Default.Refresh, contentDescription = "Refresh", tint = textSecondary)
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            FloatingActionButton(
                onClick = { editingAssistant = null; showDialog = true },
                containerColor = greenPrimary,
                contentColor = baseBg,
            ) {
                Icon(Icons.Default.Add, contentDescription = "New Assistant")
            }
        },
    ) { padding ->
        when {
            // Branch order matters: the spinner appears only while loading with nothing to show,
            // so a refresh of a non-empty list keeps the list on screen.
            loading && assistants.isEmpty() -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator(color = greenPrimary) }

            // Any non-null error replaces the whole body, even when assistants already holds
            // items. The `?: ""` is needed because a delegated property cannot be smart-cast after
            // the null check.
            error != null -> Box(
                Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center,
            ) { Text(error ?: "", color = redError) }

            // Reached only when not loading-and-empty and no error, so an empty list here means
            // the load finished with zero assistants.
            assistants.isEmpty() -> Box(
                Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Default.SmartToy, contentDescription = null,
                        tint = textMuted, modifier = Modifier.size(48.dp))
                    Spacer(Modifier.height(8.dp))
                    Text("No assistants yet", color = textMuted)
                    TextButton(onClick = { editingAssistant = null; showDialog = true }) {
                        Text("Create your first assistant +", color = greenPrimary)
                    }
                }
            }

            else -> LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Items are keyed by id so row state follows the assistant when the list changes
                // order. LazyColumn rejects duplicate keys, so ids must be unique within the list.
                items(assistants, key = { it.id }) { assistant ->
                    AssistantCard(
                        assistant = assistant,
                        onEdit   = { editingAssistant = assistant; showDialog = true },
                        onDelete = { deleteTarget = assistant },
                        onTestCall = { onTestCall(assistant.id) },
                    )
                }
            }
        }
    }

    // ── Create / Edit dialog ───────────────────────────────────────────────────
    if (showDialog) {
        // The dialog leaves composition whenever showDialog is false, so its remembered fields are
        // rebuilt from existing on every open. It closes only when the view model calls the
        // completion lambda passed to createOrUpdate. Until that lambda runs, the dialog stays up
        // with the user's input intact.
        AssistantDialog(
            existing  = editingAssistant,
            onDismiss = { showDialog = false },
            onSave    = { req ->
                vm.createOrUpdate(editingAssistant, req) { showDialog = false }
            },
        )
    }

    // ── Delete confirm ─────────────────────────────────────────────────────────
    deleteTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            title         = { Text("Delete assistant?", color = textPrimary) },
            text          = { Text("\"${target.name}\" will be removed.", color = textSecondary) },
            confirmButton = {
                TextButton(onClick = { vm.delete(target.id); deleteTarget = null }) {
                    // target is the value captured by let, so vm.delete still receives the right
                    // id after deleteTarget is cleared. The dialog closes at once rather than
                    // waiting for the delete to finish.
                    Text("DELETE", color = redError)
                }
            },
            dismissButton = {
                TextButton(onClick = { deleteTarget = null }) { Text("CANCEL", color = textMuted) }
            },
            containerColor = surfaceBg,
        )
    }
}

// ── Assistant card ─────────────────────────────────────────────────────────────

@Composable
private fun AssistantCard(
    assistant: Assistant,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onTestCall: () -> Unit = {},
) {
    // Purely presentational: every action is forwarded unchanged to the lambdas supplied by
    // AssistantsScreen.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors   = CardDefaults.cardColors(containerColor = surfaceBg),
        shape    = MaterialTheme.shapes.small,
    ) {
        Row(
            modifier = Modifier.padding(16.dp).fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // weight(1f) gives the text column all width left after the icon row, so long names
            // wrap instead of pushing the buttons off the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(assistant.name, color = textPrimary, fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace)
                Spacer(Modifier.height(2.dp))
                // The model name is cut to 16 characters; for example "llama-3.3-70b-versatile"
                // shows as "llama-3.3-70b-ve".
                Text(
                    "${assistant.voiceConfig.ttsVoice} · ${assistant.voiceConfig.llmModel.take(16)}",
                    color = greenPrimary, fontSize = 11.sp, fontFamily = FontFamily.Monospace,
                )
                // The preview is shown only for a non-blank first message. The ellipsis is added
                // only when the text exceeds 80 characters, so an 80-character message shows in
                // full and a 100-character one shows its first 80 plus "…".
                if (assistant.firstMessage.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        assistant.firstMessage.take(80) + if (assistant.firstMessage.length > 80) "…" else "",
                        color = textSecondary, fontSize = 11.sp,
                    )
                }
            }
            // Fixed-size trailing action group; it keeps its width while the weighted text column
            // shrinks.
            Row {
                IconButton(onClick = onTestCall) {
                    Icon(Icons.Default.Call, contentDescription = "Test Call", tint = greenPrimary)
                }
                IconButton(onClick = onEdit) {
                    Icon(Icons.Default.Edit, contentDescription = "Edit", tint = textSecondary)
                }
                IconButton(onClick = onDelete) {
                    Icon(Icons.Default.Delete, contentDescription = "Delete", tint = redError)
                }
            }
        }
    }
}

// ── Create / Edit dialog ───────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AssistantDialog(
    existing: Assistant?,
    onDismiss: () -> Unit,
    onSave: (AssistantCreateRequest) -> Unit,
) {
    // remember has no key here, so these initial values are read from existing only when the
    // dialog enters composition. The default voice and model for a new assistant match the first
    // entries of the picker lists below.
    var name         by remember { mutableStateOf(existing?.name ?: "") }
    var systemPrompt by remember { mutableStateOf(existing?.systemPrompt ?: "") }
    var firstMessage by remember { mutableStateOf(existing?.firstMessage ?: "") }
    // An existing voice or model absent from the picker lists leaves no chip selected, but the
    // stored value is kept and sent back unchanged on save unless a chip is tapped.
    var ttsVoice     by remember { mutableStateOf(existing?.voiceConfig?.ttsVoice ?: "alloy") }
    var llmModel     by remember { mutableStateOf(existing?.voiceConfig?.llmModel ?: "gpt-4o-mini") }

    // Save is enabled only while name is not blank, and all three text fields are trimmed when the
    // request is built. A whitespace-only name therefore can never be submitted, and a saved name
    // is never empty.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                if (existing != null) "Edit Assistant" else "New Assistant",
                color = textPrimary, fontFamily = FontFamily.Monospace,
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.verticalScroll(rememberScrollState()),
            ) {
                OutlinedTextField(
                    value = name, onValueChange = { name = it },
                    label = { Text("Name") }, modifier = Modifier.fillMaxWidth(),
                    singleLine = true, colors = authFieldColors(),
                )
                OutlinedTextField(
                    value = firstMessage, onValueChange = { firstMessage = it },
                    label = { Text("First message (optional)") }, modifier = Modifier.fillMaxWidth(),
                    maxLines = 3, colors = authFieldColors(),
                )
                // The fixed 120dp height keeps the field the same size whether the prompt is empty
                // or long; maxLines caps the visible lines, and longer text scrolls inside the
                // field.
                OutlinedTextField(
                    value = systemPrompt, onValueChange = { systemPrompt = it },
                    label = { Text("System prompt") }, modifier = Modifier.fillMaxWidth().height(120.dp),
                    maxLines = 5, colors = authFieldColors(),
                )

                // TTS Voice picker
                Text("Voice", color = textSecondary, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                // The nine voices are split into a row of the first five and a row of the
                // remaining four, so each row of chips fits the dialog width.
                val voices = listOf("alloy", "ash", "coral", "echo", "fable", "nova", "onyx", "sage", "shimmer")
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Tapping a chip sets ttsVoice to that voice, which deselects whichever chip
                    // was selected before; selection is single-choice.
                    voices.take(5).forEach { v ->
                        FilterChip(
                            selected  = ttsVoice == v,
                            onClick   = { ttsVoice = v },
                            label     = { Text(v) },
                            colors    = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = greenDark, selectedLabelColor = greenLight,
                            ),
                        )
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // drop(5) takes exactly the entries that take(5) above skipped, so each voice
                    // appears once across the two rows.
                    voices.drop(5).forEach { v ->
                        FilterChip(
                            selected  = ttsVoice == v,
                            onClick   = { ttsVoice = v },
                            label     = { Text(v) },
                            colors    = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = greenDark, selectedLabelColor = greenLight,
                            ),
                        )
                    }
                }

                // LLM model picker
                Text("Model", color = textSecondary, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                // Models are stacked as full-width chips, one per line, since names like
                // "llama-3.3-70b-versatile" are too long to share a row.
                val models = listOf("gpt-4o-mini", "gpt-4o", "gpt-4.1-mini", "llama-3.3-70b-versatile")
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // As with voices, selecting a chip replaces llmModel, so exactly one model
                    // chip is highlighted when the current value is in this list.
                    models.forEach { m ->
                        FilterChip(
                            selected  = llmModel == m,
                            onClick   = { llmModel = m },
                            label     = { Text(m) },
                            modifier  = Modifier.fillMaxWidth(),
                            colors    = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = greenDark, selectedLabelColor = greenLight,
                            ),
                        )
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    onSave(
                        AssistantCreateRequest(
                            name = name.trim(),
                            systemPrompt = systemPrompt.trim(),
                            firstMessage = firstMessage.trim(),
                            voiceConfig  = VoiceConfig(ttsVoice = ttsVoice, llmModel = llmModel),
                        )
                    )
                },
                enabled = name.isNotBlank(),
                colors  = ButtonDefaults.buttonColors(containerColor = greenPrimary, contentColor = baseBg),
            ) { Text("SAVE") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("CANCEL", color = textMuted) }
        },
        containerColor = surfaceBg,
    )
}
