package com.quarovan.app.ui.dialer

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quarovan.app.ui.theme.baseBg
import com.quarovan.app.ui.theme.greenPrimary
import com.quarovan.app.ui.theme.raisedBg
import com.quarovan.app.ui.theme.redError
import com.quarovan.app.ui.theme.surfaceBg
import com.quarovan.app.ui.theme.textMuted
import com.quarovan.app.ui.theme.textPrimary
import com.quarovan.app.ui.theme.textSecondary

/**
 * Renders the dialer from the view model's state flows and forwards every key press, delete, save
 * and dial action back to the view model. The only thing that leaves this screen is the dial
 * action: `onDial` receives the dialable number. `vm` defaults to `viewModel()`, so it comes from
 * the nearest ViewModelStoreOwner.
 */
@Composable
fun DialerScreen(onDial: (String) -> Unit, vm: DialerViewModel = viewModel()) {
    // The collected digits drive the empty checks below: the number placeholder, the hint text and
    // the delete button's enabled state and tint.
    val digits by vm.digits.collectAsState()
    // The balance is nullable; while it is null, no chip is drawn.
    val balance by vm.balanceUgx.collectAsState()

    Column(
        Modifier
            .fillMaxSize()
            .background(baseBg)
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(20.dp))

        // Top bar: wordmark + balance chip.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "UgaTalk", color = greenPrimary, fontSize = 22.sp,
                fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
            )
            // With no chip, the top row has a single child, so SpaceBetween places the wordmark
            // alone at the start.
            balance?.let { ugx ->
                Surface(
                    shape = MaterialTheme.shapes.small,
                    color = raisedBg,
                ) {
                    // Grouping from the default locale, e.g. 12345 shows as "UGX 12,345" in an
                    // English locale.
                    Text(
                        "UGX %,d".format(ugx),
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                        color = greenPrimary, fontSize = 12.sp, fontFamily = FontFamily.Monospace,
                    )
                }
            }
        }

        Spacer(Modifier.height(36.dp))

        // Number display.
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "Uganda mobile", color = textSecondary, fontSize = 13.sp,
                fontFamily = FontFamily.Monospace,
            )
            Spacer(Modifier.height(4.dp))
            // An empty entry shows a muted dash instead of calling `formatted()`; any typed digit
            // switches to the formatted number in the primary text colour.
            Text(
                text = if (digits.isEmpty()) "—" else vm.formatted(),
                modifier = Modifier.fillMaxWidth(),
                color = if (digits.isEmpty()) textMuted else textPrimary,
                fontSize = 38.sp, fontWeight = FontWeight.Light,
                fontFamily = FontFamily.Monospace, textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(6.dp))
            // The branch order matters. Emptiness is checked first, so an empty entry always shows
            // the example hint even before `canDial` is consulted. After that, the green "Dialing
            // …" preview appears only when `canDial` is true; otherwise the 9-digit prompt is
            // shown.
            Text(
                text = when {
                    digits.isEmpty() -> "e.g. 0703 706 012  or  703 706 012"
                    vm.canDial -> "Dialing ${vm.dialPreview()}"
                    else -> "Enter a 9-digit Uganda number"
                },
                color = if (vm.canDial) greenPrimary else textMuted,
                fontSize = 12.sp, fontFamily = FontFamily.Monospace, textAlign = TextAlign.Center,
            )
        }

        Spacer(Modifier.height(32.dp))

        // Keypad — ABC/DEF/etc letters shown under the digits.
        val keys = listOf(
            listOf("1" to "", "2" to "ABC", "3" to "DEF"),
            listOf("4" to "GHI", "5" to "JKL", "6" to "MNO"),
            listOf("7" to "PQRS", "8" to "TUV", "9" to "WXYZ"),
            listOf("*" to "", "0" to "+", "#" to ""),
        )
        // Four rows of three keys each. The column's width comes from the rows, which fill the
        // available width.
        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            keys.forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Only the first character of the main label reaches `press()`. For example,
                    // the bottom-middle key sends '0', never '+'; the sub-label is display only.
                    row.forEach { (key, sub) ->
                        DialKey(key, sub, Modifier.weight(1f)) { vm.press(key[0]) }
                    }
                }
            }
        }

        Spacer(Modifier.height(28.dp))

        // Dial row — save-contact glyph, the dial circle, and delete.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Save this number to contacts — enabled under the same gate as dialing.
            IconButton(
                onClick = { vm.openSave() },
                modifier = Modifier.size(56.dp),
                enabled = vm.canDial,
            ) {
                // The tint follows the same `canDial` check as `enabled`, so the glyph looks muted
                // exactly when the button ignores taps.
                Icon(
                    Icons.Default.PersonAdd, "Save contact",
                    modifier = Modifier.size(24.dp),
                    tint = if (vm.canDial) textSecondary else textMuted
                )
            }
            // Big circular dial button — disabled until the number is dialable.
            val canDial = vm.canDial
            // `canDial` is read once into a local value so that `enabled`, the colours and the
            // click handler all agree within one composition. The handler also checks it again
            // before acting.
            Surface(
                onClick = {
                    if (canDial) {
                        // The number is taken before `clear()` is called, so `onDial` gets the
                        // value computed from the digits as they were when the button was tapped.
                        val num = vm.dialableNumber()
                        vm.clear()
                        onDial(num)
                    }
                },
                modifier = Modifier.size(70.dp),
                enabled = canDial,
                shape = CircleShape,
                color = if (canDial) greenPrimary else textMuted.copy(alpha = 0.25f),
            ) {
                // The Box centres the call icon inside the 70dp circle.
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        Icons.Default.Call, "Call", modifier = Modifier.size(30.dp),
                        tint = if (canDial) baseBg else textMuted,
                    )
                }
            }
            // Delete a digit — only meaningful once something has been typed.
            IconButton(
                onClick = { vm.backspace() },
                modifier = Modifier.size(56.dp),
                enabled = digits.isNotEmpty(),
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.Backspace, "Delete", modifier = Modifier.size(24.dp),
                    tint = if (digits.isNotEmpty()) textSecondary else textMuted,
                )
            }
        }

        Spacer(Modifier.height(12.dp))
        // A static footer line under the dial row.
        Text("Calls to Uganda · billed per minute", color = textMuted, fontSize = 11.sp, textAlign = TextAlign.Center)
    }

    // Save-contact result toast.
    val context = LocalContext.current
    // A null message means there is nothing to announce.
    val saveMsg by vm.saveMsg.collectAsState()
    // The effect is keyed on `saveMsg`, so it restarts each time the message value changes.
    LaunchedEffect(saveMsg) {
        // A non-null message is shown once as a short toast, then `clearSaveMsg()` is called; a
        // run with a null value does nothing.
        saveMsg?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show(); vm.clearSaveMsg() }
    }

    // Save-contact dialog — enter the name for the number being dialed/saved.
    val showSave by vm.showSave.collectAsState()
    // The save state disables the confirm button and swaps its label while a save is in progress.
    val saving by vm.saving.collectAsState()
    val saveError by vm.saveError.collectAsState()
    // The dialog exists only while `showSave` is true. Tapping outside, pressing back and tapping
    // Cancel all go through `closeSave()`.
    if (showSave) {
        AlertDialog(
            onDismissRequest = { vm.closeSave() },
            confirmButton = {
                TextButton(onClick = { vm.saveContact() }, enabled = !saving) {
                    // Disabling confirm while saving keeps a second tap from calling
                    // `saveContact()` again during the same save.
                    Text(if (saving) "Saving…" else "Save")
                }
            },
            dismissButton = {
                TextButton(onClick = { vm.closeSave() }) {
                    Text("Cancel")
                }
            },
            title = { Text("Save contact") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The number the saved contact will dial — read-only context.
                    Text(
                        vm.dialPreview(),
                        color = greenPrimary, fontSize = 15.sp, fontFamily = FontFamily.Monospace,
                    )
                    // Name entry.
                    OutlinedTextField(
                        value = vm.saveName.value,
                        onValueChange = { vm.saveName.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Name") },
                        singleLine = true,
                    )
                    // The error line is added only when `saveError` is non-null, so the dialog
                    // stays compact otherwise.
                    saveError?.let { e ->
                        Text(e, color = redError, fontSize = 12.sp)
                    }
                }
            },
            containerColor = surfaceBg,
        )
    }
}

// A keypad key: the digit with its letters underneath, centred in its cell.
@Composable
private fun DialKey(main: String, sub: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Width comes from the caller's weight and height from the 1.4 width-to-height ratio. For
    // example, a 300dp row minus two 20dp gaps leaves 260dp, so each key is about 86.7dp wide and
    // 61.9dp tall.
    Surface(
        onClick = onClick,
        modifier = modifier.aspectRatio(1.4f),
        color = surfaceBg,
        shape = MaterialTheme.shapes.large,
    ) {
        // The Box centres the digit column inside the key, whether or not a letters line follows.
        Box(contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(main, fontSize = 26.sp, fontWeight = FontWeight.Light, color = textPrimary)
                // Keys with an empty sub-label ("1", "*", "#") show only the digit, which the
                // surrounding Box keeps vertically centred.
                if (sub.isNotEmpty()) {
                    Text(sub, fontSize = 8.sp, color = textSecondary, letterSpacing = 1.2.sp)
                }
            }
        }
    }
}
