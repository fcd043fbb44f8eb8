package com.quarovan.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

import com.quarovan.app.api.ApiClient
import com.quarovan.app.ui.auth.AuthScreen
import com.quarovan.app.ui.theme.baseBg
import com.quarovan.app.ui.theme.surfaceBg

import kotlinx.coroutines.flow.firstOrNull

@Composable
fun AppNavigation(onClearTokens: () -> Unit) {
    val nav = rememberNavController()
    // Stays null until the token check finishes.
    var startDest by remember { mutableStateOf<String?>(null) }
    
    LaunchedEffect(Unit) {
        // Only the first emitted value is read, so later token changes do not move the start
        // destination. A null token, or a flow that ends without emitting, leads to "auth".
        val tok = ApiClient.tokenFlow().firstOrNull()
        startDest = if (tok != null) "main" else "auth"
    }

    // Nothing is shown until the stored token has been checked.
    val start = startDest ?: return

    NavHost(navController = nav, startDestination = start) {
        composable("auth") {
            // Removing "auth" from the back stack keeps Back on "main" from returning to the login
            // screen.
            AuthScreen(onSuccess = { nav.navigate("main") { popUpTo("auth") { inclusive = true } } })
        }
        composable("main") {
            mainContent(nav, onClearTokens)
        }
        composable(
            "active_call/{phoneNumber}",
            arguments = listOf(navArgument("phoneNumber") { type = NavType.StringType })
        ) {
            activeCallContent(nav)
        }
    }
}

@Composable
fun MainScreen(onDial: (String) -> Unit, onLogout: () -> Unit) {
    val tabs = listOf(BottomTab.Dialer, BottomTab.Contacts, BottomTab.Calls, BottomTab.Account)
    val innerNav = rememberNavController()
    val navBackStack by innerNav.currentBackStackEntryAsState()
    // Null until the inner graph has its first back-stack entry.
    val currentDest = navBackStack?.destination

    Scaffold(
        containerColor = baseBg,
        bottomBar = {
            NavigationBar(containerColor = surfaceBg, tonalElevation = 0.dp) {
                bottomBarItems(tabs, currentDest, innerNav)
            }
        }
    ) { padding ->
        NavHost(
            navController = innerNav,
            startDestination = BottomTab.Dialer.route,
            modifier = Modifier.padding(padding),
            builder = remember<NavGraphBuilder.() -> Unit>(onDial, onLogout) { {
                // The graph builder is remembered with onDial and onLogout as keys, so it is
                // rebuilt only when one of those callbacks changes.
                composable(BottomTab.Dialer.route) { dialerContent(onDial) }
                composable(BottomTab.Contacts.route) { contactsContent(onDial) }
                composable(BottomTab.Calls.route) { callsContent(onDial) }
                composable(BottomTab.Account.route) { accountContent(onLogout) }
            } }
        )
    }
}
