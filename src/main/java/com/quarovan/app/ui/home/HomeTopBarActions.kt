/*
 * Supplies the two home top-bar icon buttons. One reloads the view model's data. The other passes
 * sign-out to the caller.
 */
package com.quarovan.app.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import com.quarovan.app.ui.theme.redError
import com.quarovan.app.ui.theme.textSecondary

@Composable
fun RowScope.HomeTopBarActions(vm: HomeViewModel, onLogout: () -> Unit) {
    // The Job that refresh returns is discarded, and progress shows only through vm.loading.
    IconButton(onClick = { vm.refresh() }) {
        Icon(Icons.Default.Refresh, contentDescription = "Refresh", tint = textSecondary)
    }
    // This button does no sign-out work itself and simply runs the caller's onLogout.
    IconButton(onClick = onLogout) {
        Icon(Icons.Default.Logout, contentDescription = "Sign out", tint = redError)
    }
}
