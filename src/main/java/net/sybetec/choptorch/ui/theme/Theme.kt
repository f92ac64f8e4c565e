/*
 * Wraps content in MaterialTheme with a single dark amber color scheme; no light scheme or dynamic
 * color is chosen here.
 */
package net.sybetec.choptorch.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not set here keep darkColorScheme's defaults, and black text sits on the amber primary.
 */
private val ChopTorchColorScheme = darkColorScheme(
    primary = amberPrimary,
    onPrimary = Color.Black,
    secondary = amberDark,
    background = darkBackground,
    onBackground = lightText,
    surface = darkSurface,
    onSurface = lightText,
    surfaceVariant = darkSurfaceVariant,
    onSurfaceVariant = subtitleText,
    error = warningRed
)

@Composable
fun ChopTorchTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = ChopTorchColorScheme, content = content)
}
