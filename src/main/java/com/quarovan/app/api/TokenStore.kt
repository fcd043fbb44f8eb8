package com.quarovan.app.api

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The one preferences store of the app, where ApiClient keeps the tokens.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "auth")
