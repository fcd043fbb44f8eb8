/*
 * Renders an email-and-code sign-in and sign-up screen whose state lives in AuthViewModel.
 * AuthScreen collects the view model's step, mode, loading, error and loggedIn flows, then picks
 * the matching step content inside an animated card. EmailStep and OtpStep read and write the view
 * model's email, companyName and otp holders directly. They call requestOtp, verifyOtp or
 * backToEmail, so any change of step reaches the UI only through vm.step. An effect watches
 * loggedIn and hands control to the caller, and authFieldColors gives every text field the same
 * color scheme.
 */
package com.quarovan.app.ui.auth

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quarovan.app.ui.theme.baseBg
import com.quarovan.app.ui.theme.greenPrimary
import com.quarovan.app.ui.theme.lineBg
import com.quarovan.app.ui.theme.redError
import com.quarovan.app.ui.theme.surfaceBg
import com.quarovan.app.ui.theme.textPrimary
import com.quarovan.app.ui.theme.textSecondary

/**
 * The default vm comes from viewModel(), so it is scoped to the nearest ViewModelStoreOwner and
 * the same instance is reused across recompositions, not rebuilt on each one.
 */
@Composable
fun AuthScreen(
    onLoggedIn: () -> Unit,
    vm: AuthViewModel = viewModel(),
) {
    // Each collectAsState keeps a subscription while this composable is in composition, and a new
    // emission recomposes only the code that reads that value.
    val step      by vm.step.collectAsState()
    val mode      by vm.mode.collectAsState()
    val loading   by vm.loading.collectAsState()
    val error     by vm.error.collectAsState()
    val loggedIn  by vm.loggedIn.collectAsState()

    // The effect is keyed on loggedIn, so it restarts only when the value changes, and onLoggedIn
    // runs once per false-to-true change rather than on every recomposition. If loggedIn is
    // already true at first composition, the callback fires right away.
    LaunchedEffect(loggedIn) { if (loggedIn) onLoggedIn() }

    // The background gradient runs from baseBg at the top to surfaceBg at the bottom, and
    // contentAlignment centres the form vertically.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(baseBg, surfaceBg))),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = "UgaTalk",
                    color = greenPrimary,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                )
                Text(
                    text = "Call home to Uganda",
                    color = textSecondary,
                    fontSize = 14.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }

            // The Sign In and Sign Up tabs are composed only on the EMAIL step, so the mode cannot
            // be switched from this screen while a code is being entered.
            if (step == AuthViewModel.AuthStep.EMAIL) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                    // Each tab is marked selected by comparing its mode with the collected mode,
                    // and a tap only forwards that mode to switchMode.
                    AuthModeTab(label = "Sign In", selected = mode == AuthViewModel.AuthMode.LOGIN) { vm.switchMode(AuthViewModel.AuthMode.LOGIN) }
                    Spacer(Modifier.width(8.dp))
                    AuthModeTab(label = "Sign Up", selected = mode == AuthViewModel.AuthMode.REGISTER) { vm.switchMode(AuthViewModel.AuthMode.REGISTER) }
                }
            }

            Card(modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, colors = CardDefaults.cardColors(containerColor = surfaceBg)) {
                Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
                    // The target is the step and mode together, so switching Sign In / Sign Up
                    // also animates. The lambda reads s and m rather than the outer values, so
                    // outgoing content keeps showing its own state during the transition. loading
                    // is taken from the outer scope, so both sides share it.
                    // AnimatedContent stacks its children, so the step's fields sit in a Column.
                    AnimatedContent(targetState = step to mode, label = "auth-step") { (s, m) ->
                        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        when (s) {
                            AuthViewModel.AuthStep.EMAIL -> EmailStep(vm = vm, loading = loading, mode = m)
                            AuthViewModel.AuthStep.OTP   -> OtpStep(vm = vm, loading = loading, mode = m)
                        }
                        }
                    }
                    // During the exit animation error may already be null, and the fallback to an
                    // empty string keeps Text composable while the message fades out.
                    AnimatedVisibility(visible = error != null) {
                        Text(text = error ?: "", color = redError, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
                    }
                }
            }
        }
    }
}

@Composable
private fun AuthModeTab(label: String, selected: Boolean, onClick: () -> Unit) {
    // The selected tab is filled with greenPrimary and uses baseBg text, while an unselected tab
    // takes surfaceBg, the same color as the card, with dimmer textSecondary text.
    Button(onClick = onClick, colors = ButtonDefaults.buttonColors(containerColor = if (selected) greenPrimary else surfaceBg, contentColor = if (selected) baseBg else textSecondary), contentPadding = PaddingValues(horizontal = 24.dp, vertical = 8.dp)) {
        Text(label, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Has no layout container of its own, so its texts, fields and button are emitted straight into
 * whatever Column the caller provides.
 */
@Composable
private fun EmailStep(vm: AuthViewModel, loading: Boolean, mode: AuthViewModel.AuthMode) {
    val isRegister = mode == AuthViewModel.AuthMode.REGISTER

    Text(if (isRegister) "Create your account" else "Sign in to your account", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    Text("We'll send a 6-digit code to your email.", color = textSecondary, fontSize = 13.sp)

    // Every keystroke is written straight into vm.email.value with no trimming or validation here,
    // so leading or trailing spaces reach the view model unchanged.
    OutlinedTextField(value = vm.email.value, onValueChange = { vm.email.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Email") }, leadingIcon = { Icon(Icons.Default.Email, null) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), singleLine = true, colors = authFieldColors())

    if (isRegister) {
        // The company field is composed only in register mode, but this screen never clears
        // vm.companyName when the field is hidden.
        OutlinedTextField(value = vm.companyName.value, onValueChange = { vm.companyName.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Company Name") }, leadingIcon = { Icon(Icons.Default.Business, null) }, singleLine = true, colors = authFieldColors())
    }

    // The button is enabled only when the email is not blank and no request is in flight. For
    // example, an email of three spaces keeps it disabled, and loading blocks a second tap while a
    // request runs. Company name is not part of this check.
    Button(onClick = { vm.requestOtp() }, modifier = Modifier.fillMaxWidth(), enabled = vm.email.value.isNotBlank() && !loading, colors = ButtonDefaults.buttonColors(containerColor = greenPrimary, contentColor = baseBg)) {
        // The spinner and its gap appear beside the label only while loading, which is also when
        // the button is disabled.
        if (loading) { CircularProgressIndicator(modifier = Modifier.size(18.dp), color = baseBg, strokeWidth = 2.dp); Spacer(Modifier.width(8.dp)) }
        Text("Send OTP")
    }
}

@Composable
private fun OtpStep(vm: AuthViewModel, loading: Boolean, mode: AuthViewModel.AuthMode) {
    val isRegister = mode == AuthViewModel.AuthMode.REGISTER

    Text("Enter verification code", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    // Shows the email exactly as typed, read from the same holder the email step writes to.
    Text("Code sent to ${vm.email.value}", color = textSecondary, fontSize = 13.sp)

    // An edit that would make the code longer than 6 characters is dropped whole, not truncated.
    // For example, pasting 8 characters leaves the previous value unchanged. The Number keyboard
    // is only a hint, so non-digit characters still pass this filter.
    OutlinedTextField(value = vm.otp.value, onValueChange = { if (it.length <= 6) vm.otp.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("6-digit OTP") }, leadingIcon = { Icon(Icons.Default.Lock, null) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true, colors = authFieldColors())

    // The button is enabled only at exactly 6 characters: "12345" keeps it disabled and "123456"
    // enables it, provided loading is false.
    Button(onClick = { vm.verifyOtp() }, modifier = Modifier.fillMaxWidth(), enabled = vm.otp.value.length == 6 && !loading, colors = ButtonDefaults.buttonColors(containerColor = greenPrimary, contentColor = baseBg)) {
        if (loading) { CircularProgressIndicator(modifier = Modifier.size(18.dp), color = baseBg, strokeWidth = 2.dp); Spacer(Modifier.width(8.dp)) }
        Text(if (isRegister) "Create Account" else "Verify & Sign In")
    }

    // Delegates to backToEmail, and any move back to the email form appears only when vm.step
    // emits.
    TextButton(onClick = { vm.backToEmail() }, modifier = Modifier.fillMaxWidth()) {
        Text("← Change email or resend", color = greenPrimary, fontSize = 13.sp)
    }
}

/**
 * Public, unlike the other helpers here, so other screens can reuse it. Borders, labels and
 * leading icons turn greenPrimary when focused and fall back to lineBg or textSecondary when not.
 */
@Composable
fun authFieldColors(): TextFieldColors
    = OutlinedTextFieldDefaults.colors(
        focusedTextColor        = textPrimary,
        unfocusedTextColor      = textPrimary,
        focusedBorderColor      = greenPrimary,
        unfocusedBorderColor    = lineBg,
        focusedLabelColor       = greenPrimary,
        unfocusedLabelColor     = textSecondary,
        cursorColor             = greenPrimary,
        focusedLeadingIconColor = greenPrimary,
        unfocusedLeadingIconColor = textSecondary,
    )
