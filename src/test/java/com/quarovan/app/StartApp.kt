package com.quarovan.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app in its host, Robolectric, against the backend that -Dquarovan.baseUrl names, and
 * prints its first screen. Not a test: surefire runs it only when named (see README).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntil(10_000) {
            listOf("Send OTP", "Dial").any { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
        }
        println(compose.onRoot(useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE))
    }
}
