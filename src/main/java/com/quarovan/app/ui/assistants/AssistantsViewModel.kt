/*
 * Holds assistant state as read-only StateFlows backed by private mutable flows, and fetches the
 * list once on creation. Each action launches a coroutine in viewModelScope and returns its Job.
 * Failures are stored in error or toastMsg instead of being thrown.
 */
package com.quarovan.app.ui.assistants

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.quarovan.app.api.ApiClient
import com.quarovan.app.api.Assistant
import com.quarovan.app.api.AssistantCreateRequest

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AssistantsViewModel : ViewModel() {
    private val _assistants = MutableStateFlow<List<Assistant>>(emptyList())
    val assistants: StateFlow<List<Assistant>> = _assistants.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _toastMsg = MutableStateFlow<String?>(null)
    val toastMsg: StateFlow<String?> = _toastMsg.asStateFlow()

    init { load() }

    fun load(): Job = viewModelScope.launch {
        // Clears the previous error before fetching; a successful response with no body yields an
        // empty list, while a failed one keeps the old list.
        _loading.value = true; _error.value = null
        try {
            val resp = ApiClient.api.listAssistants()
            if (resp.isSuccessful) _assistants.value = resp.body() ?: emptyList()
            else _error.value = resp.errorBody()?.string()
        } catch (e: Throwable) { _error.value = e.message }
        _loading.value = false
    }

    fun delete(id: String): Job = viewModelScope.launch {
        try {
            ApiClient.api.deleteAssistant(id)
            // Drops the entry locally by id rather than reloading; an unknown id leaves the list
            // unchanged.
            _assistants.value = _assistants.value.filter { it.id != id }
            _toastMsg.value = "Assistant deleted"
        } catch (e: Throwable) { _toastMsg.value = "Delete failed: ${e.message}" }
    }

    fun createOrUpdate(
        existing: Assistant?,
        req: AssistantCreateRequest,
        onDone: () -> Unit
    ): Job = viewModelScope.launch {
        _loading.value = true
        try {
            val resp = if (existing != null) ApiClient.api.updateAssistant(existing.id, req)
                       else ApiClient.api.createAssistant(req)
            // load() runs in its own coroutine, so onDone fires before the refreshed list arrives;
            // on failure onDone is skipped.
            if (resp.isSuccessful) { load(); _toastMsg.value = if (existing != null) "Updated" else "Created"; onDone() }
            else _toastMsg.value = resp.errorBody()?.string() ?: "Error"
        } catch (e: Throwable) { _toastMsg.value = e.message ?: "Error" }
        _loading.value = false
    }

    /**
     * Clearing lets an identical later message emit again, since StateFlow ignores equal values.
     */
    fun clearToast() { _toastMsg.value = null }
}
