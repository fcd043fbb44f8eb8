/*
 * Keeps the home screen's balance, five most recent calls and SIM status as read-only state flows.
 * It fills them from the API on creation and on each refresh, and the loading flag is set around
 * the three requests.
 */
package com.quarovan.app.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quarovan.app.api.ApiClient
import com.quarovan.app.api.CallRecord
import com.quarovan.app.api.SimStatus
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Observable state for the home screen — balance, recent calls, SIM status.
 */
class HomeViewModel : ViewModel() {

    private val _balance     = MutableStateFlow<Long?>(null)       // UGX
    val balance: StateFlow<Long?> = _balance.asStateFlow()

    private val _recentCalls = MutableStateFlow<List<CallRecord>>(emptyList())
    val recentCalls: StateFlow<List<CallRecord>> = _recentCalls.asStateFlow()

    private val _simStatus   = MutableStateFlow<SimStatus?>(null)
    val simStatus: StateFlow<SimStatus?> = _simStatus.asStateFlow()

    private val _loading     = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    /**
     * Loading begins as soon as the view model is built, so the screen needs no first call.
     */
    init { refresh() }

    fun refresh(): Job = viewModelScope.launch {
        _loading.value = true
        runCatching {
            // Any thrown exception skips the requests after it, which leaves those flows at their
            // previous values.
            val b = ApiClient.api.getBalance()
            // A successful response with a null body sets the balance back to null.
            if (b.isSuccessful) _balance.value = b.body()?.balanceUgx

            val c = ApiClient.api.listCalls()
            // Only the first five entries are kept, in server order, and a null body clears the
            // list.
            if (c.isSuccessful) _recentCalls.value = c.body()?.take(5) ?: emptyList()

            val s = ApiClient.api.getSimsStatus()
            if (s.isSuccessful) _simStatus.value = s.body()
        }
        // This sits outside runCatching, so loading is reset even when a request throws.
        _loading.value = false
    }
}
