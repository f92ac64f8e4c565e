/*
 * Defines the app's fixed palette as ARGB constants in 0xAARRGGBB form, all fully opaque; Theme.kt
 * maps several of them onto Material color roles.
 */
package net.sybetec.choptorch.ui.theme

import androidx.compose.ui.graphics.Color

// Kept in step with res/values/colors.xml: primary, background_dark and surface_dark.
val amberPrimary = Color(0xFFFFB300)
val amberDark = Color(0xFFFF8F00)
val amberGlow = Color(0xFFFFD54F)
val darkBackground = Color(0xFF121214)
val darkSurface = Color(0xFF1E1E22)
val darkSurfaceVariant = Color(0xFF2E2E34)
val lightText = Color(0xFFF2F2F5)
val subtitleText = Color(0xFFA8A8B3)
val successGreen = Color(0xFF4CAF50)
val warningRed = Color(0xFFEF5350)
