/*
 * Exposes transcript call previews from the API and a loading flag as read-only state flows,
 * fetching once on creation and again on each load call.
 */
package com.quarovan.app.ui.transcripts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quarovan.app.api.ApiClient
import com.quarovan.app.api.TranscriptCallPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TranscriptsViewModel : ViewModel() {

    private val _transcripts = MutableStateFlow<List<TranscriptCallPreview>>(emptyList())
    val transcripts: StateFlow<List<TranscriptCallPreview>> = _transcripts.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    init {
        load()
    }

    /**
     * Returns the launched Job so callers can wait on or cancel the refresh.
     */
    fun load(): Job = viewModelScope.launch {
        _loading.value = true
        // Failures are ignored; the previous list stays in place.
        runCatching {
            val resp = ApiClient.api.listTranscripts()
            // A successful response with a null body clears the list rather than keeping it.
            if (resp.isSuccessful) _transcripts.value = resp.body() ?: emptyList()
        }
        _loading.value = false
    }
}
