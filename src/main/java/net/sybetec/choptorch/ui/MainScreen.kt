package net.sybetec.choptorch.ui

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Coffee
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import net.sybetec.choptorch.ui.theme.amberPrimary
import net.sybetec.choptorch.ui.theme.lightText
import net.sybetec.choptorch.ui.theme.subtitleText

/**
 * Slot lambdas are held as top-level vals, so every call site reuses one instance. The RowScope
 * receiver lets them fill the content slot of a Row-based button directly.
 */
private val tipCoffeeLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Coffee, contentDescription = "Coffee", modifier = Modifier.size(16.dp), tint = amberPrimary)
    Spacer(modifier = Modifier.width(4.dp))
    Text("Tip (£0.99)", color = amberPrimary, fontSize = 12.sp)
}

/**
 * A longer variant of the tip label, with a 6.dp gap instead of the 4.dp above; the £0.99 price is
 * written into the text.
 */
private val sendCoffeeTipLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Coffee, contentDescription = "Coffee", modifier = Modifier.size(16.dp), tint = amberPrimary)
    Spacer(modifier = Modifier.width(6.dp))
    Text("Send a Coffee Tip to Developer (£0.99)", color = amberPrimary, fontSize = 12.sp)
}

private val enterLicenseKeyLabel: @Composable RowScope.() -> Unit = {
    Text("Already have a Website Key? Enter License Key", color = amberPrimary, fontSize = 12.sp)
}

/**
 * Drawn at 70% alpha and 10.sp, smaller and fainter than the 12.sp action labels.
 */
private val testExpireTrialLabel: @Composable RowScope.() -> Unit = {
    Text("Test Expire Trial", color = subtitleText.copy(alpha = 0.7f), fontSize = 10.sp)
}

private val reset28dLabel: @Composable RowScope.() -> Unit = {
    Text("Reset 28d", color = subtitleText.copy(alpha = 0.7f), fontSize = 10.sp)
}

private val disableBatteryOptimizationLabel: @Composable RowScope.() -> Unit = {
    Text("Disable Battery Optimization", color = amberPrimary)
}

private val hideNotificationLabel: @Composable RowScope.() -> Unit = {
    Text("Hide Notification in System Settings", color = amberPrimary)
}

/**
 * Takes no RowScope receiver, so it suits slots that expect a plain composable.
 */
private val activateLifetimeLicenseText: @Composable () -> Unit = {
    Text("Activate Lifetime License", fontWeight = FontWeight.Bold, color = lightText)
}

private val licenseKeyLabel: @Composable () -> Unit = { Text("License Key") }

/**
 * Shows the expected key format: a CT prefix and three four-character groups, separated by
 * hyphens.
 */
private val licenseKeyPlaceholder: @Composable () -> Unit = { Text("CT-ABCD-1234-EF56") }

private val activateButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Activate", fontWeight = FontWeight.Bold, color = Color.Black)
}

private val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel", color = subtitleText)
}
