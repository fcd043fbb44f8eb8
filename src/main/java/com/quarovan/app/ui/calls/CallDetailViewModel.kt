/*
 * Fetches one call record by id when created, and exposes it with a loading flag as read-only
 * StateFlows. The fetch runs in viewModelScope, and the Factory lets ViewModelProvider build the
 * model with its call id argument.
 */
package com.quarovan.app.ui.calls

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.quarovan.app.api.ApiClient
import com.quarovan.app.api.CallRecord
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CallDetailViewModel(private val callId: String) : ViewModel() {
    /**
     * Stays null until a successful response body arrives.
     */
    private val _call = MutableStateFlow<CallRecord?>(null)
    val call: StateFlow<CallRecord?> = _call.asStateFlow()
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    init {
        load()
    }
    private fun load(): Job =
        viewModelScope.launch {
            _loading.value = true
            // Exceptions are swallowed, so loading is still reset to false after a failed request.
            runCatching {
                val r = ApiClient.api.getCall(callId)
                // An unsuccessful HTTP status leaves the current value in place.
                if (r.isSuccessful) _call.value = r.body()
            }
            _loading.value = false
        }
    class Factory(private val callId: String) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return CallDetailViewModel(callId) as T
        }
    }
}
