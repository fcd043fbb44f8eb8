/*
 * Holds the state for a contacts screen: the loaded contact list with loading and error flags, a
 * search query, and an add/edit dialog form. load runs at construction, after each successful save
 * and after every delete, replacing the list with what the API returns. openAdd, openEdit and
 * openImport fill the form and show the dialog. save then reads the form and sends either an
 * update, when editingId is set, or an add. filtered reads the current list and query on each
 * call, with no caching.
 */
package com.quarovan.app.ui.contacts

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quarovan.app.api.ApiClient
import com.quarovan.app.api.ContactRequest
import com.quarovan.app.api.SavedContact
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ContactsViewModel : ViewModel() {
    private val _contacts = MutableStateFlow<List<SavedContact>>(emptyList())
    val contacts: StateFlow<List<SavedContact>> = _contacts.asStateFlow()
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    // Search query (filters client-side)
    var query: MutableState<String> = mutableStateOf("")

    // Add/edit dialog state
    val showDialog = MutableStateFlow(false)
    var editingId: String? = null
    var formName: MutableState<String> = mutableStateOf("")
    var formNumber: MutableState<String> = mutableStateOf("")
    private val _saving = MutableStateFlow(false)
    val saving: StateFlow<Boolean> = _saving.asStateFlow()
    private val _formError = MutableStateFlow<String?>(null)
    val formError: StateFlow<String?> = _formError.asStateFlow()

    init { load() }

    fun load(): Job = viewModelScope.launch {
        _loading.value = true; _error.value = null
        try {
            val r = ApiClient.api.listContacts()
            // A successful response with no body clears the list rather than keeping the old
            // entries.
            if (r.isSuccessful) _contacts.value = r.body() ?: emptyList()
            else _error.value = "Failed to load (${r.code()})"
        } catch (e: Throwable) { _error.value = e.message }
        // Reached after success, an HTTP failure or a caught exception alike, so the loading flag
        // is reset in each of those cases.
        _loading.value = false
    }

    fun filtered(): List<SavedContact> {
        val q = query.value.trim()
        if (q.isEmpty()) return _contacts.value
        return _contacts.value.filter {
            // Name matches ignore case, while number matches are plain substring checks. For
            // example, "ann" matches "Joanna", and "555" matches "+1 555 0100".
            it.name.contains(q, ignoreCase = true) || it.phoneNumber.contains(q)
        }
    }

    fun openAdd() {
        // A null editingId marks the form as a new contact, which save turns into an add.
        editingId = null; formName.value = ""; formNumber.value = ""; _formError.value = null
        showDialog.value = true
    }

    fun openEdit(c: SavedContact) {
        // Keeping the contact's id makes save send an update for it instead of an add.
        editingId = c.id; formName.value = c.name; formNumber.value = c.phoneNumber
        _formError.value = null; showDialog.value = true
    }

    /** Open the dialog pre-filled with a phone-imported contact, as a new contact. */
    fun openImport(name: String, number: String) {
        editingId = null; formName.value = name; formNumber.value = number; _formError.value = null
        showDialog.value = true
    }

    fun closeDialog() { showDialog.value = false }

    fun save(): Job = viewModelScope.launch {
        val name = formName.value.trim(); val num = formNumber.value.trim()
        // Whitespace-only fields count as empty, and the dialog stays open showing this error.
        if (name.isEmpty() || num.isEmpty()) { _formError.value = "Enter a name and number"; return@launch }
        _saving.value = true; _formError.value = null
        try {
            val req = ContactRequest(name, contactDialable(num))
            // Update when editing an existing contact, otherwise add a new one
            val resp = editingId?.let { ApiClient.api.updateContact(it, req) }
                ?: ApiClient.api.addContact(req)
            // The dialog closes and the list reloads only on success. load starts its own
            // coroutine and is not awaited, so saving turns false before the reload finishes.
            if (resp.isSuccessful) { showDialog.value = false; load() }
            else _formError.value = "Could not save (${resp.code()})"
        } catch (e: Throwable) { _formError.value = e.message ?: "Could not save" }
        _saving.value = false
    }

    fun delete(id: String): Job = viewModelScope.launch {
        // A failed delete is ignored; the reload still runs, so the list shows whatever the server
        // returns.
        try { ApiClient.api.deleteContact(id) } catch (_: Throwable) {}
        load()
    }
}
