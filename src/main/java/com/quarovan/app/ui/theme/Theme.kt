package com.quarovan.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// ── Palette ─────────────────────────────────────────────────────────────────
val GreenPrimary   = Color(0xFF3FB950)
val GreenLight     = Color(0xFF22C55E)
val GreenDark      = Color(0xFF238636)

val BaseBg         = Color(0xFF0D1117)
val SurfaceBg      = Color(0xFF161B22)
val RaisedBg       = Color(0xFF1C2128)
val LineBg         = Color(0xFF30363D)

val TextPrimary    = Color(0xFFC9D1D9)
val TextSecondary  = Color(0xFF8B949E)
val TextMuted      = Color(0xFF4D5763)

/**
 * Also tints the sign-out icon in the home top bar.
 */
val RedError       = Color(0xFFF85149)
val AmberWarn      = Color(0xFFD29922)
val BluePrimary    = Color(0xFF58A6FF)

// ── Colour scheme ────────────────────────────────────────────────────────────
private val DarkColors = darkColorScheme(
    primary            = GreenPrimary,
    onPrimary          = Color.Black,
    primaryContainer   = GreenDark,
    onPrimaryContainer = GreenLight,
    secondary          = BluePrimary,
    onSecondary        = Color.Black,
    background         = BaseBg,
    onBackground       = TextPrimary,
    surface            = SurfaceBg,
    onSurface          = TextPrimary,
    surfaceVariant     = RaisedBg,
    onSurfaceVariant   = TextSecondary,
    error              = RedError,
    onError            = Color.White,
    outline            = LineBg,
)

@Composable
fun QuaroVanTheme(content: @Composable () -> Unit) {
    // Always the dark scheme; the system light or dark setting is never consulted.
    MaterialTheme(
        colorScheme = DarkColors,
        content = content,
    )
}
