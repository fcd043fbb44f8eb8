/*
 * Sets up the app's screens and the moves between them, using three levels of navigation
 * controllers. The activity first sets up the API client's token store. AppNavigation then opens
 * the login screen or the main screen, depending on whether a stored token exists. The top-level
 * controller holds auth, main and the active call. MainScreen has its own controller for the
 * bottom tabs, and the Account tab has another for its sub-screens. A dial from any tab goes up
 * through onDial to the top-level controller, and logout clears the tokens before replacing main
 * with auth.
 */
package com.quarovan.app

import android.app.Application
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

import com.quarovan.app.api.ApiClient
import com.quarovan.app.ui.account.AccountScreen
import com.quarovan.app.ui.assistants.AssistantsScreen
import com.quarovan.app.ui.auth.AuthScreen
import com.quarovan.app.ui.call.HumanCallScreen
import com.quarovan.app.ui.calls.CallDetailScreen
import com.quarovan.app.ui.calls.CallDetailViewModel
import com.quarovan.app.ui.calls.CallsScreen
import com.quarovan.app.ui.calls.TestCallScreen
import com.quarovan.app.ui.calls.TestCallViewModel
import com.quarovan.app.ui.contacts.ContactsScreen
import com.quarovan.app.ui.dialer.DialerScreen
import com.quarovan.app.ui.history.HistoryScreen
import com.quarovan.app.ui.home.HomeScreen
import com.quarovan.app.ui.theme.QuaroVanTheme
import com.quarovan.app.ui.theme.baseBg
import com.quarovan.app.ui.theme.greenPrimary
import com.quarovan.app.ui.theme.raisedBg
import com.quarovan.app.ui.theme.surfaceBg
import com.quarovan.app.ui.theme.textSecondary
import com.quarovan.app.ui.transcripts.TranscriptsScreen

import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The token store must be set before AppNavigation reads it.
        ApiClient.init(applicationContext)
        setContent {
            QuaroVanTheme {
                // Clearing the tokens is launched in the activity's lifecycleScope. The lambda
                // returns as soon as the coroutine starts, so callers go on without waiting for
                // the clear to finish.
                AppNavigation(onClearTokens = { lifecycleScope.launch { ApiClient.clearTokens() } })
            }
        }
    }
}

@Composable
fun AppNavigation(onClearTokens: () -> Unit) {
    val nav = rememberNavController()
    // A null value means the stored token has not been checked yet.
    var startDest by remember { mutableStateOf<String?>(null) }
    
    // The Unit key runs this effect once while AppNavigation stays composed. firstOrNull takes
    // only the first emitted token. If the flow completes without emitting, or emits null, the
    // start is AUTH. Any non-null token gives MAIN.
    LaunchedEffect(Unit) {
        val tok = ApiClient.tokenFlow().firstOrNull()
        startDest = if (tok != null) Routes.MAIN else Routes.AUTH
    }

    // Nothing is shown until the stored token has been checked.
    val start = startDest ?: return

    NavHost(navController = nav, startDestination = start) {
        composable(Routes.AUTH) {
            // Removing AUTH along with the login screen means back from MAIN leaves the host
            // instead of returning to login.
            AuthScreen(onLoggedIn = { nav.navigate(Routes.MAIN) { popUpTo(Routes.AUTH) { inclusive = true } } })
        }
        composable(Routes.MAIN) {
            mainContent(nav, onClearTokens)
        }
        // The route's phoneNumber argument is filled by Routes.activeCall. activeCallContent reads
        // it back under the same name.
        composable(
            Routes.ACTIVE_CALL,
            arguments = listOf(navArgument("phoneNumber") { type = NavType.StringType })
        ) {
            activeCallContent(nav)
        }
    }
}

@Composable
fun MainScreen(onDial: (String) -> Unit, onLogout: () -> Unit) {
    // The order of this list is the left-to-right order of the tabs in the bar.
    val tabs = listOf(BottomTab.Dialer, BottomTab.Contacts, BottomTab.Calls, BottomTab.Account)
    val innerNav = rememberNavController()
    val navBackStack by innerNav.currentBackStackEntryAsState()
    val currentDest = navBackStack?.destination

    // The graph builder is remembered with onDial and onLogout as keys, so it is rebuilt only when
    // one of those callbacks changes identity.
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
                composable(BottomTab.Dialer.route) { dialerContent(onDial) }
                composable(BottomTab.Contacts.route) { contactsContent(onDial) }
                composable(BottomTab.Calls.route) { callsContent(onDial) }
                composable(BottomTab.Account.route) { accountContent(onLogout) }
            } }
        )
    }
}

@Composable
fun mainContent(nav: NavHostController, onClearTokens: () -> Unit) {
    MainScreen(
        onDial = { nav.navigate(Routes.activeCall(it)) },
        onLogout = {
            onClearTokens()
            nav.navigate(Routes.AUTH) { popUpTo(Routes.MAIN) { inclusive = true } }
        },
    )
}

@Composable
fun activeCallContent(nav: NavHostController) {
    // This destination is on top of the back stack when it is first composed.
    val entry = remember { nav.currentBackStackEntry }
    HumanCallScreen(
        phoneNumber = entry?.arguments?.getString("phoneNumber").orEmpty(),
        onFinished = { nav.popBackStack() },
    )
}

@Composable
fun dialerContent(onDial: (String) -> Unit) = DialerScreen(onDial)

@Composable
fun contactsContent(onDial: (String) -> Unit) = ContactsScreen(onDial)

// The Calls tab is the call history, with redial.
@Composable
fun callsContent(onDial: (String) -> Unit) = HistoryScreen(onDial)

/**
 * The Account tab: the account itself, and from it the dashboard, AI calls, assistants and
 * transcripts, with the call detail and test call screens they open.
 */
@Composable
fun accountContent(onLogout: () -> Unit) {
    // This tab keeps its own back stack, separate from the bottom-tab controller. Its back button
    // pops only within the Account sub-screens.
    val nav = rememberNavController()
    // The application context is passed to TestCallViewModel.Factory, which takes an Application.
    val app = LocalContext.current.applicationContext as Application
    NavHost(navController = nav, startDestination = "account_home") {
        composable("account_home") {
            AccountScreen(onLogout = onLogout, onOpen = { nav.navigate(it) })
        }
        composable("dashboard") { HomeScreen(onBack = { nav.popBackStack() }, onLogout = onLogout) }
        composable("ai_calls") {
            CallsScreen(onBack = { nav.popBackStack() }, onViewDetail = { nav.navigate("call_detail/$it") })
        }
        // Both ai_calls and transcripts open this destination with the call id in the path.
        composable("call_detail/{callId}") { entry ->
            val id = entry.arguments?.getString("callId").orEmpty()
            // viewModel is scoped to this back stack entry, so each opened call_detail gets its
            // own view model, built for its id.
            CallDetailScreen(onBack = { nav.popBackStack() }, vm = viewModel(factory = CallDetailViewModel.Factory(id)))
        }
        composable("assistants") {
            AssistantsScreen(onBack = { nav.popBackStack() }, onTestCall = { nav.navigate("test_call/$it") })
        }
        composable("test_call/{assistantId}") { entry ->
            val id = entry.arguments?.getString("assistantId").orEmpty()
            TestCallScreen(onBack = { nav.popBackStack() }, vm = viewModel(factory = TestCallViewModel.Factory(app, id)))
        }
        composable("transcripts") {
            TranscriptsScreen(onBack = { nav.popBackStack() }, onViewDetail = { nav.navigate("call_detail/$it") })
        }
    }
}

@Composable
fun RowScope.bottomBarItems(tabs: List<BottomTab>, currentDest: NavDestination?, nav: NavHostController) {
    tabs.forEach { tab ->
        NavigationBarItem(
            selected = currentDest?.hierarchy?.any { it.route == tab.route } == true,
            onClick = {
                // One copy of each tab: back to the start tab, then the tapped one on top.
                nav.navigate(tab.route) {
                    // Everything above the start tab is popped, and its state is saved. For
                    // example, Dialer → Contacts → Calls leaves the stack as Dialer, Calls, and
                    // Contacts' state is kept for later.
                    popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                    // Tapping the tab that is already on top does not push a second copy.
                    launchSingleTop = true
                    // A tab opened again gets back the state saved when it was popped.
                    restoreState = true
                }
            },
            icon = { Icon(tab.icon, contentDescription = null) },
            label = { Text(tab.label) },
            colors = NavigationBarItemDefaults.colors(
                selectedIconColor = greenPrimary, selectedTextColor = greenPrimary, indicatorColor = raisedBg,
                unselectedIconColor = textSecondary, unselectedTextColor = textSecondary,
            ),
        )
    }
}
