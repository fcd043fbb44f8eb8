package com.quarovan.app.ui.account

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.quarovan.app.api.ApiClient
import com.quarovan.app.api.MomoTopupRequest
import com.quarovan.app.api.UserProfile

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Loads the user's account: profile plus credit balance.
 *
 * Also owns the Mobile Money top-up flow: this screen collects an amount and
 * phone number, requests the payment, asks the user to approve it with their
 * Mobile Money PIN, and polls until the payment resolves.
 */
class AccountViewModel : ViewModel() {

    private val _profile = MutableStateFlow<UserProfile?>(null)
    val profile: StateFlow<UserProfile?> = _profile.asStateFlow()

    /**
     * Null until a balance fetch succeeds.
     */
    private val _balance = MutableStateFlow<Long?>(null)
    val balance: StateFlow<Long?> = _balance.asStateFlow()

    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    init {
        load()
    }

    /** (Re)fetch the profile + balance. */
    fun load() = viewModelScope.launch {
        _loading.value = true
        // Errors are swallowed here. If getMe throws, the balance is not fetched, but loading is
        // still cleared below.
        runCatching {
            val me = ApiClient.api.getMe()
            if (me.isSuccessful) _profile.value = me.body()
            val bal = ApiClient.api.getBalance()
            if (bal.isSuccessful) _balance.value = bal.body()?.balanceUgx
        }
        _loading.value = false
    }

    // -- Mobile Money TOP-UP state --

    /** Whether the top-up amount/phone dialog is currently shown. */
    val showTopup = MutableStateFlow(false)
    var topupAmount = mutableStateOf("")
    var topupPhone = mutableStateOf("")

    private val _topupState = MutableStateFlow<String>("idle") // idle | requesting | pending | success | failed
    val topupState: StateFlow<String> = _topupState.asStateFlow()
    private val _topupMsg = MutableStateFlow<String?>(null)
    val topupMsg: StateFlow<String?> = _topupMsg.asStateFlow()

    /** Open the top-up dialog, pre-filling the user's own phone if known. */
    fun openTopup() {
        topupAmount.value = ""
        // Stays empty if the profile has not loaded or has no phone.
        topupPhone.value = _profile.value?.phone.orEmpty()
        _topupState.value = "idle"
        _topupMsg.value = null
        showTopup.value = true
    }

    fun closeTopup() {
        showTopup.value = false
    }

    /**
     * Request a Mobile Money top-up, then poll for the outcome and show the
     * user what happened. The payment itself is approved on the user's phone.
     */
    fun startTopup() = viewModelScope.launch {
        val amt = topupAmount.value.trim().toLongOrNull()
        val phone = topupPhone.value.trim()
        // Non-numeric input parses to null; amounts under 500 are rejected before any request.
        if (amt == null || amt < 500) {
            _topupMsg.value = "Enter at least UGX 500"
            return@launch
        }
        if (phone.isBlank()) {
            _topupMsg.value = "Enter your Mobile Money number"
            return@launch
        }
        _topupState.value = "requesting"
        _topupMsg.value = null
        // A thrown request becomes null, so it takes the same failure path as a non-success or
        // empty response.
        val start = runCatching { ApiClient.api.momoTopup(MomoTopupRequest(amt, phone)) }.getOrNull()
        val body = start?.body()
        if (start == null || !start.isSuccessful || body == null) {
            _topupState.value = "failed"
            _topupMsg.value = "Could not start the payment. Check the number and try again."
            return@launch
        }
        val ref = body.reference
        _topupState.value = "pending"
        _topupMsg.value = "Approve the payment on your phone — enter your Mobile Money PIN."

        // Poll up to ~90s for the payment to resolve.
        var elapsed = 0
        // Polls at most 30 times, 3 s apart, with the first check 3 s after the request; the loop
        // also ends as soon as the state leaves "pending".
        while (elapsed < 90_000 && _topupState.value == "pending") {
            delay(3_000)
            elapsed += 3_000
            val st = runCatching { ApiClient.api.momoStatus(ref) }.getOrNull()
            // A thrown call or a non-success response counts as no status, so polling continues;
            // any status other than "success" or "failed" also keeps polling.
            val status = if (st != null && st.isSuccessful) st.body()?.status else null
            when (status) {
                "success" -> {
                    _topupState.value = "success"
                    _topupMsg.value = "Payment received — balance updated."
                    // Launches a separate coroutine, so this one returns without waiting for the
                    // refreshed balance.
                    load() // refresh the balance
                    return@launch
                }
                "failed" -> {
                    _topupState.value = "failed"
                    _topupMsg.value = "Payment failed or was declined."
                    return@launch
                }
            }
        }
        // On timeout the state stays "pending", so only the message changes.
        if (_topupState.value == "pending") {
            _topupMsg.value = "Still waiting. If you approved it, your balance will update shortly."
        }
    }
}
