/*
 * Defines the fixed set of bottom navigation tabs, each pairing a navigation route string with its
 * display label and Material icon.
 */
package com.quarovan.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Being sealed, the four objects below are the only tabs, so a when over BottomTab can be
 * exhaustive.
 */
sealed class BottomTab(
    val route: String,
    val label: String,
    val icon: ImageVector
) {
    object Account : BottomTab("account", "Account", Icons.Default.Person)
    object Calls   : BottomTab("calls",   "Calls",   Icons.Default.Call)
    object Contacts: BottomTab("contacts","Contacts",Icons.Default.Contacts)
    object Dialer  : BottomTab("dialer",  "Dial",    Icons.Default.Dialpad)
}
