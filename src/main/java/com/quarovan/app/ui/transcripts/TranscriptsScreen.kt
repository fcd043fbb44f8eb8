/*
 * Lists the calls the view model reports as having transcripts, and opens a call's detail on tap
 * by passing its id to onViewDetail. The list comes from vm.transcripts and vm.loading, and the
 * refresh icon calls vm.load again. The body picks a spinner, an empty message or the list from
 * those two values. Each card shows the number, status, message count and up to two preview lines.
 */
package com.quarovan.app.ui.transcripts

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
import androidx.compose.material.icons.filled.Refresh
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quarovan.app.ui.theme.baseBg
import com.quarovan.app.ui.theme.greenPrimary
import com.quarovan.app.ui.theme.surfaceBg
import com.quarovan.app.ui.theme.textMuted
import com.quarovan.app.ui.theme.textPrimary
import com.quarovan.app.ui.theme.textSecondary

/**
 * Calls that have a transcript; a tap hands the call id to onViewDetail.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TranscriptsScreen(onBack: () -> Unit, onViewDetail: (String) -> Unit, vm: TranscriptsViewModel = viewModel()) {
    // An empty list stands both for "not loaded yet" and "nothing there"; only loading tells the
    // two apart below.
    val transcripts by vm.transcripts.collectAsState()
    val loading by vm.loading.collectAsState()

    Scaffold(
        containerColor = baseBg,
        topBar = {
            TopAppBar(
                title = { Text("Transcripts", color = textPrimary, fontFamily = FontFamily.Monospace) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = textPrimary)
                    }
                },
                actions = {
                    IconButton(onClick = { vm.load() }) {
                        // Refreshing keeps an existing list visible, because the spinner case
                        // below also needs the list to be empty.
                        Icon(Icons.Default.Refresh, contentDescription = "Refresh", tint = textSecondary)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = surfaceBg),
            )
        },
    ) { padding ->
        when {
            // Checked before the empty case, so a first load shows a spinner rather than "No
            // transcripts yet".
            loading && transcripts.isEmpty() -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = greenPrimary)
            }
            // Reached only when loading has finished and the list is still empty.
            transcripts.isEmpty() -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("No transcripts yet", color = textMuted)
            }
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keys by call id, and the same id is what onViewDetail receives, so a tap opens
                // that call's detail screen.
                items(transcripts, key = { it.id }) { t ->
                    Card(
                        onClick = { onViewDetail(t.id) }, modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = surfaceBg), shape = MaterialTheme.shapes.small,
                    ) {
                        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                Text(t.phoneNumber, color = textPrimary, fontSize = 14.sp, fontFamily = FontFamily.Monospace)
                                // With status "completed" and msg_count 4, this reads "completed ·
                                // 4 messages".
                                Text("${t.status} · ${t.msgCount} messages", color = textSecondary, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                            }
                            // The preview is optional. Each side appears only when it is neither
                            // null nor blank, is cut to two lines, and the assistant side is
                            // green.
                            t.preview?.let { p ->
                                if (!p.user.isNullOrBlank()) Text("user: ${p.user}", color = textSecondary, fontSize = 12.sp, maxLines = 2)
                                if (!p.assistant.isNullOrBlank()) Text("assistant: ${p.assistant}", color = greenPrimary, fontSize = 12.sp, maxLines = 2)
                            }
                        }
                    }
                }
            }
        }
    }
}
