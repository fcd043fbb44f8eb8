/*
 * Checks which first screen MainActivity shows based on the stored token: sign-in when none is
 * stored, the signed-in tabs when one is.
 */
package com.quarovan.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Waits up to 5 s of real time for the text to appear, and fails the test otherwise.
     */
    private fun shows(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun noStoredTokenShowsSignIn() {
        TestBackend.reset()
        ActivityScenario.launch(MainActivity::class.java)
        shows("Send OTP")
    }

    @Test fun storedTokenGoesStraightToTheTabs() {
        TestBackend.reset(token = "tok")
        ActivityScenario.launch(MainActivity::class.java)
        shows("Uganda mobile")
    }
}
