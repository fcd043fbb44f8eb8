/*
 * Renders the contacts tab entirely from ContactsViewModel state: it collects the view model's
 * flows for the list, loading, error, dialog and form, and picks one body among spinner, error
 * with retry, empty notice, no-match notice or list. Row buttons forward calls to onDial and edits
 * and deletes to the view model, and the floating button calls vm.openAdd. The device picker's
 * result is read through the content resolver and handed to vm.openImport. A single add/edit
 * dialog is shown while showDialog is true. contactDialable rewrites raw numbers into a +256 form.
 */
package com.quarovan.app.ui.contacts

import android.app.Activity
import android.content.Intent
import android.provider.ContactsContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quarovan.app.api.SavedContact
import com.quarovan.app.ui.theme.baseBg
import com.quarovan.app.ui.theme.greenPrimary
import com.quarovan.app.ui.theme.lineBg
import com.quarovan.app.ui.theme.raisedBg
import com.quarovan.app.ui.theme.redError
import com.quarovan.app.ui.theme.surfaceBg
import com.quarovan.app.ui.theme.textMuted
import com.quarovan.app.ui.theme.textPrimary
import com.quarovan.app.ui.theme.textSecondary

// Normalise a raw device number to a dialable +256 MSISDN (best-effort).
internal fun contactDialable(raw: String): String {
    // Drops every non-digit, so "0772 123-456" becomes "0772123456"; empty or digit-free input
    // ends up as just "+256".
    val d = raw.filter { it.isDigit() }
    // Each removePrefix strips at most one occurrence, and in this order: "256772123456" and
    // "0772123456" both reduce to "772123456", so both yield "+256772123456".
    val s = d.removePrefix("256").removePrefix("0")
    return "+256$s"
}

/**
 * Contacts tab — saved contacts with tap-to-call, create/edit/delete, and an
 * optional import from the phone's contact book (device contacts are only read
 * when the user taps Import).
 */
@Composable
fun ContactsScreen(onDial: (String) -> Unit, vm: ContactsViewModel = viewModel()) {
    // Captured for the picker callback below, which needs the content resolver.
    val context = LocalContext.current
    // Each collectAsState recomposes the screen when its flow emits, so the when-block below
    // always reflects the latest view model state.
    val contacts by vm.contacts.collectAsState()
    val loading by vm.loading.collectAsState()
    val error by vm.error.collectAsState()
    val showDialog by vm.showDialog.collectAsState()
    val saving by vm.saving.collectAsState()
    val formError by vm.formError.collectAsState()

    // System contact picker — returns a content uri we read display name + number from.
    val pickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        val uri = res.data?.data
        // A cancelled pick (result code not OK) or a result without a uri does nothing.
        if (res.resultCode == Activity.RESULT_OK && uri != null) {
            // Any query failure, such as a denied permission or an unreadable uri, is swallowed,
            // and no error is shown to the user.
            runCatching {
                context.contentResolver.query(
                    uri,
                    arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.DISPLAY_NAME),
                    null, null, null,
                )?.use { c ->
                    if (c.moveToFirst()) {
                        // Column indices follow the projection order above: 0 is NUMBER and 1 is
                        // DISPLAY_NAME. Null columns become empty strings, so openImport always
                        // receives non-null values.
                        val number = c.getString(0) ?: ""
                        val name = c.getString(1) ?: ""
                        vm.openImport(name, number)
                    }
                }
            }
        }
    }

    // Opens the phone-number picker; failures to launch are ignored.
    fun launchImport() {
        // Setting the phone CONTENT_TYPE limits the picker to phone-number entries, so the
        // returned uri points at a row that has a NUMBER column.
        val intent = Intent(Intent.ACTION_PICK).apply { type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE }
        // runCatching covers the case where no app can handle the pick intent, for example an
        // ActivityNotFoundException.
        runCatching { pickLauncher.launch(intent) }
    }

    // Recomputed on every recomposition; the empty-state checks and the list below both use this
    // filtered result.
    val shown = vm.filtered()
    Box(Modifier.fillMaxSize().background(baseBg)) {
        Column(Modifier.fillMaxSize()) {
            // Header: title + Import + search
            Surface(color = surfaceBg, shadowElevation = 1.dp) {
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                        Text("Contacts", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                        TextButton(onClick = { launchImport() }) { Text("↑ Import device", color = greenPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
                    }
                    Spacer(Modifier.height(8.dp))
                    // The search field reads from and writes to vm.query directly, and the
                    // no-match message below echoes the same value.
                    OutlinedTextField(
                        value = vm.query.value,
                        onValueChange = { vm.query.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Search name or #", color = textMuted) },
                        leadingIcon = { Text("🔍", fontSize = 14.sp) },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = textPrimary, unfocusedTextColor = textPrimary,
                            cursorColor = greenPrimary, focusedBorderColor = greenPrimary, unfocusedBorderColor = lineBg,
                        ),
                    )
                }
            }
            when {
                // Branch order matters: loading wins over error, and error wins over the empty
                // checks. The "no saved contacts" text tests the unfiltered list, so a query that
                // matches nothing in a non-empty list falls through to the "no matches" branch
                // instead.
                loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = greenPrimary) }
                error != null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The branch condition guarantees error is non-null here; the !! is needed
                        // because a delegated property cannot be smart-cast.
                        Text(error!!, color = redError, fontSize = 13.sp)
                        Spacer(Modifier.height(8.dp))
                        // Retry re-runs vm.load(), which is expected to reset the loading and
                        // error flows that drive this when-block.
                        TextButton(onClick = { vm.load() }) { Text("Retry", color = greenPrimary) }
                    }
                }
                contacts.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("No saved contacts yet.\nTap + to add, or Import from your phone.", color = textMuted, fontSize = 14.sp, textAlign = TextAlign.Center)
                }
                shown.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("No matches for \"${vm.query.value}\"", color = textMuted, fontSize = 14.sp)
                }
                else -> LazyColumn(contentPadding = PaddingValues(8.dp)) {
                    // Keying items by id keeps each row's composition tied to its contact when the
                    // filtered list changes. Call passes the stored phoneNumber as is, while
                    // delete passes only the id.
                    items(shown, key = { it.id }) { c -> ContactRow(c, onCall = { onDial(c.phoneNumber) }, onEdit = { vm.openEdit(c) }, onDelete = { vm.delete(c.id) }) }
                }
            }
        }
        // Add FAB
        FloatingActionButton(
            onClick = { vm.openAdd() },
            modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp),
            containerColor = greenPrimary, contentColor = baseBg,
        ) { Text("+", fontSize = 22.sp, fontWeight = FontWeight.Bold) }
    }

    // Dismissing outside the dialog and pressing Cancel both go through closeDialog. Save is
    // disabled while saving is true, so repeated taps cannot start a second save.
    if (showDialog) AlertDialog(
        onDismissRequest = { vm.closeDialog() },
        confirmButton = { TextButton(onClick = { vm.save() }, enabled = !saving) { Text(if (saving) "Saving…" else "Save", color = greenPrimary, fontWeight = FontWeight.SemiBold) } },
        dismissButton = { TextButton(onClick = { vm.closeDialog() }) { Text("Cancel", color = textSecondary) } },
        title = { Text(if (vm.editingId == null) "New contact" else "Edit contact", color = textPrimary) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The form fields are bound directly to vm.formName and vm.formNumber, so whatever
                // openAdd, openEdit or openImport stored there is what the fields show.
                OutlinedTextField(vm.formName.value, { vm.formName.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Name") })
                OutlinedTextField(vm.formNumber.value, { vm.formNumber.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Phone number") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                // A validation message from the view model appears under the fields only while
                // formError is non-null.
                formError?.let { Text(it, color = redError, fontSize = 12.sp) }
            }
        },
        containerColor = surfaceBg,
    )
}

/**
 * Draws one contact card with an initial avatar, the name and number, and call, edit and delete
 * buttons. The row only invokes the callbacks passed in and holds no state of its own.
 */
@Composable
private fun ContactRow(c: SavedContact, onCall: () -> Unit, onEdit: () -> Unit, onDelete: () -> Unit) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = surfaceBg), shape = MaterialTheme.shapes.small) {
        Row(Modifier.fillMaxWidth().padding(start = 12.dp, top = 8.dp, end = 4.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(40.dp).clip(CircleShape).background(raisedBg), contentAlignment = Alignment.Center) {
                // take(1) on an empty name returns an empty string, so the avatar is blank rather
                // than failing.
                Text(c.name.take(1).uppercase(), color = greenPrimary, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives the text column all remaining width, which keeps the three buttons
            // pinned to the end of the row.
            Column(Modifier.weight(1f)) {
                Text(c.name, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                // A monospace font keeps the digits of different numbers aligned from row to row.
                Text(c.phoneNumber, color = textSecondary, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
            }
            IconButton(onClick = onCall) { Text("📞", fontSize = 20.sp) }
            IconButton(onClick = onEdit) { Text("✎", fontSize = 18.sp, color = textSecondary) }
            IconButton(onClick = onDelete) { Text("✕", fontSize = 14.sp, color = redError) }
        }
    }
}
