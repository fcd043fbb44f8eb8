/*
 * Defines a fixed dark palette and wraps content in a Material 3 theme built only from it. The
 * colours are top-level values, so composables can tint with them directly, as the top-bar icons
 * do. DarkColors maps the same values onto Material roles. Each colour is written as 0xAARRGGBB
 * with full alpha.
 */
package com.quarovan.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// ── Palette ─────────────────────────────────────────────────────────────────
val greenPrimary   = Color(0xFF3FB950)
val greenLight     = Color(0xFF22C55E)
/**
 * In the scheme, greenDark fills primaryContainer, with greenLight as the content colour on it.
 */
val greenDark      = Color(0xFF238636)

/**
 * Backgrounds step from baseBg to surfaceBg to raisedBg, mapped to background, surface and
 * surfaceVariant.
 */
val baseBg         = Color(0xFF0D1117)
val surfaceBg      = Color(0xFF161B22)
val raisedBg       = Color(0xFF1C2128)
val lineBg         = Color(0xFF30363D)

val textPrimary    = Color(0xFFC9D1D9)
val textSecondary  = Color(0xFF8B949E)
val textMuted      = Color(0xFF4D5763)

/**
 * It serves as the scheme's error colour and also tints the sign-out icon.
 */
val redError       = Color(0xFFF85149)
val amberWarn      = Color(0xFFD29922)
val bluePrimary    = Color(0xFF58A6FF)

// ── Colour scheme ────────────────────────────────────────────────────────────
private val DarkColors = darkColorScheme(
    primary            = greenPrimary,
    onPrimary          = Color.Black,
    primaryContainer   = greenDark,
    onPrimaryContainer = greenLight,
    secondary          = bluePrimary,
    onSecondary        = Color.Black,
    background         = baseBg,
    onBackground       = textPrimary,
    surface            = surfaceBg,
    onSurface          = textPrimary,
    surfaceVariant     = raisedBg,
    onSurfaceVariant   = textSecondary,
    error              = redError,
    onError            = Color.White,
    outline            = lineBg,
)

@Composable
fun QuaroVanTheme(content: @Composable () -> Unit) {
    // No light scheme or system dark-mode setting is consulted, so the theme stays dark on every
    // device.
    MaterialTheme(
        colorScheme = DarkColors,
        content = content,
    )
}
