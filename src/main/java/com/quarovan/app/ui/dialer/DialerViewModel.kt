package com.quarovan.app.ui.dialer

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quarovan.app.api.ApiClient
import com.quarovan.app.api.ContactRequest
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Dialer state: the number being composed (digits only), the account balance in UGX
 * and the "save to contacts" sheet. Numbers are dialled as +256 plus the subscriber digits.
 */
class DialerViewModel : ViewModel() {

    private val _digits = MutableStateFlow("")
    /** The raw typed digits (no +), up to 10. */
    val digits: StateFlow<String> = _digits.asStateFlow()

    private val _balanceUgx = MutableStateFlow<Long?>(null)
    /** Balance in UGX, null until loaded. */
    val balanceUgx: StateFlow<Long?> = _balanceUgx.asStateFlow()

    /** True while the "add to contacts" sheet is open; [saveName] holds its name draft. */
    val showSave = MutableStateFlow(false)
    var saveName: MutableState<String> = mutableStateOf("")
    private val _saving = MutableStateFlow(false)
    val saving: StateFlow<Boolean> = _saving.asStateFlow()
    private val _saveError = MutableStateFlow<String?>(null)
    val saveError: StateFlow<String?> = _saveError.asStateFlow()
    private val _saveMsg = MutableStateFlow<String?>(null)
    val saveMsg: StateFlow<String?> = _saveMsg.asStateFlow()

    init { fetchBalance() }

    /**
     * Input stops at ten characters; non-digits are not rejected here but are filtered out in
     * subscriber().
     */
    fun press(ch: Char) { if (_digits.value.length < 10) _digits.value += ch }
    fun backspace() { if (_digits.value.isNotEmpty()) _digits.value = _digits.value.dropLast(1) }
    fun clear() { _digits.value = "" }

    /** The subscriber digits only — country code stripped and any leading 0 dropped. */
    fun subscriber(): String {
        var d = _digits.value.filter { it.isDigit() }
        // Only one "256" prefix and then one leading 0 are removed, so "0772123456" becomes
        // "772123456".
        if (d.startsWith("256")) d = d.removePrefix("256")
        if (d.startsWith("0")) d = d.drop(1)
        return d
    }

    /**
     * Dialling needs exactly nine subscriber digits after stripping, as in "772123456".
     */
    val canDial: Boolean get() = subscriber().length == 9

    /** E.164 form of the entered number: "+256" + subscriber digits. */
    fun dialableNumber(): String = "+256" + subscriber()

    /** Format a digit string in blocks of three, the remainder in the last block. */
    private fun group(d: String): String = when {
        d.length <= 3 -> d
        // Longer strings keep everything past six in the last block: "1234567890" shows as "123
        // 456 7890".
        d.length <= 6 -> "${d.take(3)} ${d.drop(3)}"
        else -> "${d.take(3)} ${d.substring(3, 6)} ${d.drop(6)}"
    }

    /** Display grouping of the raw digits. */
    fun formatted(): String = group(_digits.value)

    /** Country-code prefix + formatted subscriber digits. */
    fun dialPreview(): String = "+256 " + group(subscriber())

    /**
     * Each opening starts with an empty draft and no error from an earlier attempt.
     */
    fun openSave() { saveName.value = ""; _saveError.value = null; showSave.value = true }
    fun closeSave() { showSave.value = false }
    fun clearSaveMsg() { _saveMsg.value = null }

    fun saveContact(): Job = viewModelScope.launch {
        val name = saveName.value.trim()
        // A blank or whitespace-only name fails before any request and without setting the saving
        // flag.
        if (name.isEmpty()) { _saveError.value = "Enter a name"; return@launch }
        _saving.value = true; _saveError.value = null
        try {
            val resp = ApiClient.api.addContact(ContactRequest(name, dialableNumber()))
            if (resp.isSuccessful) {
                showSave.value = false
                _saveMsg.value = "Saved $name"
            } else {
                _saveError.value = "Could not save (${resp.code()})"
            }
        } catch (e: Throwable) {
            _saveError.value = e.message ?: "Could not save"
        }
        // Reached after success, an error code or a caught exception, so the saving flag is always
        // cleared.
        _saving.value = false
    }

    private fun fetchBalance(): Job = viewModelScope.launch {
        try {
            val resp = ApiClient.api.getBalance()
            // A successful reply with no body sets the balance to null, which reads as unknown.
            if (resp.isSuccessful) _balanceUgx.value = resp.body()?.balanceUgx
        } catch (_: Throwable) {
            // On failure the balance stays unknown.
        }
    }
}
