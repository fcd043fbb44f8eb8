/*
 * Runs a two-step email-then-code sign-in or sign-up flow for a Compose screen. The UI writes the
 * email, otp and companyName state and reads the step, mode, loading, error and loggedIn flows.
 * requestOtp moves the step from EMAIL to OTP once the server accepts, and verifyOtp then either
 * verifies a login or registers, saving tokens through ApiClient and setting loggedIn. Each call
 * sets loading and clears error first; any failure fills error.
 */
package com.quarovan.app.ui.auth

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quarovan.app.api.ApiClient
import com.quarovan.app.api.OtpRequest
import com.quarovan.app.api.RegisterRequest
import com.quarovan.app.api.VerifyOtpRequest
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class AuthViewModel : ViewModel() {

    private val _step = MutableStateFlow(AuthStep.EMAIL)
    val step = _step.asStateFlow()

    private val _mode = MutableStateFlow(AuthMode.LOGIN)
    val mode = _mode.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading = _loading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error = _error.asStateFlow()

    private val _loggedIn = MutableStateFlow(false)
    val loggedIn = _loggedIn.asStateFlow()

    var email = mutableStateOf("")
    var otp = mutableStateOf("")
    var companyName = mutableStateOf("")

    /**
     * Changing mode goes back to the email step and clears the code, so a code requested for one
     * purpose is not sent for the other.
     */
    fun switchMode(m: AuthMode) { _mode.value = m; _step.value = AuthStep.EMAIL; otp.value = ""; _error.value = null }

    /**
     * The purpose follows the current mode, and the step moves on only after a successful
     * response, so a failure leaves the user on the email step with an error.
     */
    fun requestOtp() = viewModelScope.launch {
        _loading.value = true; _error.value = null
        try {
            val purpose = if (_mode.value == AuthMode.LOGIN) "login" else "register"
            val resp = ApiClient.api.requestOtp(OtpRequest(email.value.trim(), purpose))
            if (resp.isSuccessful) { _step.value = AuthStep.OTP }
            else { _error.value = parseError(resp.errorBody()?.string(), "Failed to send OTP") }
        } catch (e: Exception) { _error.value = "Network error: ${e.message}" }
        finally { _loading.value = false }
    }

    fun verifyOtp() = viewModelScope.launch {
        _loading.value = true; _error.value = null
        try {
            val em = email.value.trim(); val ot = otp.value.trim()
            // Login sends the code to verifyOtp, while register sends it inside RegisterRequest
            // along with the trimmed company name.
            if (_mode.value == AuthMode.LOGIN) {
                val resp = ApiClient.api.verifyOtp(VerifyOtpRequest(em, ot))
                val body = resp.body()
                // A successful response with a null body counts as a failure and falls through to
                // the error branch.
                if (resp.isSuccessful && body != null) {
                    ApiClient.saveTokens(body.accessToken, body.refreshToken)
                    _loggedIn.value = true
                } else { _error.value = parseError(resp.errorBody()?.string(), "Invalid OTP") }
            } else {
                val resp = ApiClient.api.register(
                    RegisterRequest(em, ot, "", companyName.value.trim()))
                val body = resp.body()
                if (resp.isSuccessful && body != null) {
                    ApiClient.saveTokens(body.accessToken, body.refreshToken)
                    _loggedIn.value = true
                } else { _error.value = parseError(resp.errorBody()?.string(), "Registration failed") }
            }
        } catch (e: Exception) { _error.value = "Network error: ${e.message}" }
        finally { _loading.value = false }
    }

    fun backToEmail() { _step.value = AuthStep.EMAIL; otp.value = ""; _error.value = null }

    // Uses the "detail" field of a JSON error body; a non-JSON body is returned as is.
    private fun parseError(body: String?, fallback: String): String {
        // For example, {"detail":"Expired"} gives "Expired", JSON without detail gives the
        // fallback, and plain text such as "Bad gateway" comes back unchanged.
        if (body.isNullOrBlank()) return fallback
        return try { JSONObject(body).optString("detail", fallback) }
        catch (_: Exception) { body }
    }

    enum class AuthStep { EMAIL, OTP }
    enum class AuthMode { LOGIN, REGISTER }
}
