package com.quarovan.app.ui.history

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quarovan.app.api.ApiClient
import com.quarovan.app.api.CallRecord
import com.quarovan.app.api.ContactRequest
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class HistoryViewModel : ViewModel() {

    private val _calls = MutableStateFlow<List<CallRecord>>(emptyList())
    val calls: StateFlow<List<CallRecord>> = _calls.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    init { load() }

    fun load(): Job = viewModelScope.launch {
        _loading.value = true
        // A retry clears the old error, but the previous list stays shown until a successful
        // response replaces it.
        _error.value = null
        try {
            val resp = ApiClient.api.listCalls()
            if (resp.isSuccessful) {
                // Plain one-off calls only: assistant and campaign calls are left out, newest first.
                _calls.value = (resp.body() ?: emptyList())
                    .filter { it.assistantId == null && it.campaignId == null }
                    .sortedByDescending { it.createdAt }
            } else _error.value = "Failed to load calls (${resp.code()})"
        } catch (e: Throwable) {
            _error.value = e.message ?: "Network error"
        }
        // Reached after success, an HTTP error or any thrown error, because the catch takes every
        // Throwable, so the spinner is cleared in each case.
        _loading.value = false
    }

    // Quick-add contact
    val showSave = MutableStateFlow(false)
    var saveName: MutableState<String> = mutableStateOf("")
    private val _saveTarget = MutableStateFlow<String?>(null)
    val saveTarget: StateFlow<String?> = _saveTarget.asStateFlow()
    private val _saving = MutableStateFlow(false)
    val saving: StateFlow<Boolean> = _saving.asStateFlow()
    private val _saveError = MutableStateFlow<String?>(null)
    val saveError: StateFlow<String?> = _saveError.asStateFlow()
    private val _saveMsg = MutableStateFlow<String?>(null)
    val saveMsg: StateFlow<String?> = _saveMsg.asStateFlow()

    /**
     * This resets the name and error but leaves any earlier saveMsg in place.
     */
    fun openSave(phone: String) { _saveTarget.value = phone; saveName.value = ""; _saveError.value = null; showSave.value = true }
    fun closeSave() { showSave.value = false }
    fun clearSaveMsg() { _saveMsg.value = null }

    fun saveContact(): Job = viewModelScope.launch {
        val name = saveName.value.trim()
        // Without a target from openSave, nothing happens and no error is set.
        val phone = _saveTarget.value ?: return@launch
        // Names are trimmed, and blank ones are rejected here without a request or a saving state.
        if (name.isEmpty()) { _saveError.value = "Enter a name"; return@launch }
        _saving.value = true; _saveError.value = null
        try {
            val resp = ApiClient.api.addContact(ContactRequest(name, phone))
            // The dialog closes only on success. On failure it stays open with the typed name
            // kept.
            if (resp.isSuccessful) { showSave.value = false; _saveMsg.value = "Saved $name" }
            else _saveError.value = "Could not save (${resp.code()})"
        } catch (e: Throwable) { _saveError.value = e.message ?: "Could not save" }
        _saving.value = false
    }
}
