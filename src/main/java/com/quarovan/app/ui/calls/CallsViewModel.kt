/*
 * Backs a calls screen: it fetches call history and assistants from ApiClient and places one
 * outbound call built from the phone number, selected assistant and optional selection held in
 * Compose state. Read-only StateFlows expose the lists, a loading flag and a toast message, which
 * the UI clears through clearToast. Loading starts in init, and a successful call triggers another
 * load.
 */
package com.quarovan.app.ui.calls

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quarovan.app.api.ApiClient
import com.quarovan.app.api.Assistant
import com.quarovan.app.api.CallRecord
import com.quarovan.app.api.SingleCallRequest
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CallsViewModel : ViewModel() {

    private val _calls = MutableStateFlow<List<CallRecord>>(emptyList())
    val calls: StateFlow<List<CallRecord>> = _calls.asStateFlow()

    private val _assistants = MutableStateFlow<List<Assistant>>(emptyList())
    val assistants: StateFlow<List<Assistant>> = _assistants.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _toastMsg = MutableStateFlow<String?>(null)
    val toastMsg: StateFlow<String?> = _toastMsg.asStateFlow()

    var phoneNumber: MutableState<String> = mutableStateOf("")
    var selectedAssistantId: MutableState<String?> = mutableStateOf(null)
    var selectedGoip: MutableState<String?> = mutableStateOf(null)

    init {
        load()
    }

    /**
     * Calls and assistants are fetched in turn; an unsuccessful response leaves that list
     * unchanged without a toast, while an exception skips the remaining fetch and sets one.
     */
    fun load(): Job = viewModelScope.launch {
        _loading.value = true
        try {
            val callsResp = ApiClient.api.listCalls()
            if (callsResp.isSuccessful) {
                _calls.value = callsResp.body() ?: emptyList()
            }
            val assistResp = ApiClient.api.listAssistants()
            if (assistResp.isSuccessful) {
                _assistants.value = assistResp.body() ?: emptyList()
                // Fills the selection only when it is empty, so a user's pick survives reloads; an
                // empty assistant list leaves it null.
                if (selectedAssistantId.value == null)
                    selectedAssistantId.value = _assistants.value.firstOrNull()?.id
            }
        } catch (e: Throwable) {
            // The previous lists stay in place; the failure shows as a toast.
            _toastMsg.value = "Network error: ${e.message}"
        }
        _loading.value = false
    }

    fun makeCall(): Job = viewModelScope.launch {
        // With no assistant selected, nothing is sent and the loading flag is left untouched.
        val assistId = selectedAssistantId.value ?: return@launch
        _loading.value = true
        try {
            val resp = ApiClient.api.makeSingleCall(
                SingleCallRequest(phoneNumber.value.trim(), assistId, selectedGoip.value)
            )
            if (resp.isSuccessful) {
                _toastMsg.value = "Call initiated!"
                phoneNumber.value = ""
                // Refreshes both lists in a separate coroutine that this one does not wait for.
                load()
            } else {
                // Prefers the server's error body text and falls back to the HTTP status code,
                // e.g. "Error: 500".
                _toastMsg.value = "Error: ${resp.errorBody()?.string() ?: resp.code()}"
            }
        } catch (e: Throwable) {
            _toastMsg.value = "Network error: ${e.message}"
        }
        _loading.value = false
    }

    fun clearToast() { _toastMsg.value = null }
}
