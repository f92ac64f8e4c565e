/*
 * Builds the torch app's main screen as one scrolling column. The column holds a status banner, a
 * round torch toggle, the detection-service switch, a live motion meter, gesture settings, the Pro
 * card and background-reliability shortcuts, with a key-redemption dialog composed after it.
 * MainScreen seeds remembered state from PreferencesManager once and hands those same state
 * holders to GestureSettingsCardContent and ProAccessCardContent, so a write in a child card shows
 * up in the parent's readouts on the next recomposition. Each settings chip, slider and switch in
 * the two card functions updates local state, then saves through the manager, then calls the
 * caller's refresh callback. Torch, service, sensor and Pro status arrive as parameters, while
 * trial days and the battery exemption are read from the manager and the system during
 * composition.
 */
package net.sybetec.choptorch.ui

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryAlert
import androidx.compose.material.icons.filled.Coffee
import androidx.compose.material.icons.filled.FlashlightOff
import androidx.compose.material.icons.filled.FlashlightOn
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.sybetec.choptorch.PreferencesManager
import net.sybetec.choptorch.ShakeDetector
import net.sybetec.choptorch.ui.theme.amberDark
import net.sybetec.choptorch.ui.theme.amberGlow
import net.sybetec.choptorch.ui.theme.amberPrimary
import net.sybetec.choptorch.ui.theme.darkSurface
import net.sybetec.choptorch.ui.theme.darkSurfaceVariant
import net.sybetec.choptorch.ui.theme.lightText
import net.sybetec.choptorch.ui.theme.subtitleText
import net.sybetec.choptorch.ui.theme.successGreen
import net.sybetec.choptorch.ui.theme.warningRed

/**
 * Content for the compact tip button that sits beside the purchase button when access is not
 * lifetime. The RowScope receiver matches OutlinedButton's content slot, so the Icon, Spacer and
 * Text are laid out side by side.
 */
private val tipCoffeeLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Coffee, contentDescription = "Coffee", modifier = Modifier.size(16.dp), tint = amberPrimary)
    Spacer(modifier = Modifier.width(4.dp))
    Text("Tip (£0.99)", color = amberPrimary, fontSize = 12.sp)
}

/**
 * Content for the full-width tip button that the Pro card shows in place of the purchase row once
 * lifetime access is active. It is passed as the button's content, so its RowScope places the icon
 * and text horizontally.
 */
private val sendCoffeeTipLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Coffee, contentDescription = "Coffee", modifier = Modifier.size(16.dp), tint = amberPrimary)
    Spacer(modifier = Modifier.width(6.dp))
    Text("Send a Coffee Tip to Developer (£0.99)", color = amberPrimary, fontSize = 12.sp)
}

private val enterLicenseKeyLabel: @Composable RowScope.() -> Unit = {
    Text("Already have a Website Key? Enter License Key", color = amberPrimary, fontSize = 12.sp)
}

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

private val activateLifetimeLicenseText: @Composable () -> Unit = {
    Text("Activate Lifetime License", fontWeight = FontWeight.Bold, color = lightText)
}

private val licenseKeyLabel: @Composable () -> Unit = { Text("License Key") }

private val licenseKeyPlaceholder: @Composable () -> Unit = { Text("CT-ABCD-1234-EF56") }

private val activateButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Activate", fontWeight = FontWeight.Bold, color = Color.Black)
}

private val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel", color = subtitleText)
}

/**
 * Torch, service, sensor and Pro state come only from these parameters; the screen never changes
 * them itself and only reports taps through the callbacks. onPreferenceChanged is called after
 * every saved setting, after a successful key redemption and after each debug trial action.
 */
@Composable
fun MainScreen(
    isTorchOn: Boolean,
    onToggleTorch: () -> Unit,
    isServiceEnabled: Boolean,
    onToggleService: (Boolean) -> Unit,
    preferencesManager: PreferencesManager,
    onPreferenceChanged: () -> Unit,
    liveMetrics: ShakeDetector.SensorMetrics,
    isProUnlocked: Boolean,
    onUpgradePro: () -> Unit,
    onCoffeeTip: () -> Unit
) {
    // This context is used twice: for the PowerManager lookup below and, captured by the button
    // click lambdas, for launching the system settings screens.
    val context = LocalContext.current

    // Calibration, config states
    val sensitivity = remember { mutableFloatStateOf(preferencesManager.getSensitivity()) }
    // Each remember block reads its preference only on first composition and keeps that value
    // across recompositions. A preference changed elsewhere is therefore not picked up until
    // MainScreen leaves composition and is composed again.
    val pocketMode = remember { mutableStateOf(preferencesManager.getPocketModeEnabled()) }
    val vibration = remember { mutableStateOf(preferencesManager.vibrationEnabled) }
    val bootStart = remember { mutableStateOf(preferencesManager.getStartOnBoot()) }
    // The chips in GestureSettingsCardContent write one of the keys "both", "sideways" or "chop"
    // here. A stored value outside those three leaves every chip unselected rather than failing.
    val gestureMode = remember { mutableStateOf(preferencesManager.gestureMode) }
    // Whole minutes for the auto-off timer chips, where 0 is the "Off" option; the Pro card
    // compares this value with the chip options 0, 1, 2, 5 and 10.
    val autoOffMins = remember { mutableStateOf(preferencesManager.autoOffMinutes) }
    // Holds a vibration rhythm key such as "motorola" or "crisp", not the chip label; the Pro card
    // compares and saves the key.
    val vibrationStyle = remember { mutableStateOf(preferencesManager.vibrationStyle) }

    // Dialog states
    val showRedeemDialog = remember { mutableStateOf(false) }
    // The typed key lives at this level, not inside the dialog, so the Pro card's unlock-key
    // button can clear it before opening the dialog and the dialog reads the same holder.
    val activationKeyInput = remember { mutableStateOf("") }
    // An empty string means there is no error to show. The dialog draws its red line only when
    // this holds text.
    val activationErrorMsg = remember { mutableStateOf("") }

    // Battery settings
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
    // This is recomputed on every recomposition and is not observed state, so it changes only when
    // something else recomposes MainScreen. The comparison with true turns a missing PowerManager
    // (null) into false, which shows the "not exempt" message and the button.
    val isIgnoringBattery = powerManager?.isIgnoringBatteryOptimizations(context.packageName) == true

    // Modifiers apply outer to inner: the background fills the whole screen, the scroll container
    // comes next, and the padding sits inside the scrolled content, so the 20/24 dp margins scroll
    // with the cards instead of staying fixed.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "ChopTorch",
            color = amberPrimary,
            fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.headlineMedium
        )
        Text(
            text = "Motorola Double-Chop Gesture Flashlight",
            color = subtitleText,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 4.dp, bottom = 12.dp)
        )

        // Subscription Status Banner
        val daysLeft = preferencesManager.getTrialDaysRemaining()
        // The trial status is read from the manager on every recomposition, unlike the remembered
        // settings above, so the banner and Pro card show the latest value whenever MainScreen
        // recomposes.
        val isTrialAct = preferencesManager.isTrialActive()

        // The checks run in a fixed priority: Pro first, then the active trial, then expired. With
        // isProUnlocked true the pill is amber even if the trial is still running. A 999.dp corner
        // radius is larger than half the pill's height, and corner sizes are clamped to fit, so
        // both ends come out fully round.
        Box(
            modifier = Modifier
                .padding(bottom = 20.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(if (isProUnlocked) amberPrimary.copy(alpha = 0.15f) else if (isTrialAct) Color(0xFF38BDF8).copy(alpha = 0.12f) else warningRed.copy(alpha = 0.15f))
                .border(
                    1.dp,
                    if (isProUnlocked) amberPrimary.copy(alpha = 0.5f) else if (isTrialAct) Color(0xFF38BDF8).copy(alpha = 0.4f) else warningRed.copy(alpha = 0.5f),
                    RoundedCornerShape(999.dp)
                )
                .padding(horizontal = 16.dp, vertical = 6.dp)
        ) {
            // This uses the same Pro, trial, expired priority as the background. daysLeft is
            // inserted unchanged, so a value of 0 while the trial still counts as active reads "0
            // DAYS REMAINING".
            val bannerText = if (isProUnlocked) {
                "★ LIFETIME ACCESS UNLOCKED"
            } else if (isTrialAct) {
                "🗓️ 28-DAY FREE TRIAL • $daysLeft DAYS REMAINING"
            } else {
                "⚠️ TRIAL COMPLETED • UNLOCK FOR £2.99"
            }
            // The text colour repeats the three-way choice made for the background and the border.
            // A new licence state has to be added to all three so they stay in step.
            val textColor = if (isProUnlocked) amberPrimary else if (isTrialAct) Color(0xFF38BDF8) else warningRed
            Text(
                text = bannerText,
                color = textColor,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.5.sp
            )
        }

        // Torch hero button
        val heroColor by animateColorAsState(
            targetValue = if (isTorchOn) amberPrimary else darkSurfaceVariant,
            animationSpec = tween(300),
            label = "heroBg"
        )
        // scale changes only drawing, not layout. The box still measures 170 dp, so at 1.05 the
        // circle draws at about 178.5 dp without pushing the neighbouring text. The 200 ms tween
        // finishes before the 300 ms colour fade.
        val heroScale by animateFloatAsState(
            targetValue = if (isTorchOn) 1.05f else 1.0f,
            animationSpec = tween(200),
            label = "heroScale"
        )

        // Modifier order matters here. scale comes first so the shadow, clip and border all grow
        // together. shadow comes before clip so the glow falls outside the clipped circle.
        // clickable comes after clip so the press ripple stays inside the circle. The glow colour
        // and the 28 dp elevation apply only while the torch is on.
        Box(
            modifier = Modifier
                .padding(vertical = 12.dp)
                .scale(heroScale)
                .size(170.dp)
                .shadow(
                    elevation = if (isTorchOn) 28.dp else 4.dp,
                    shape = CircleShape,
                    spotColor = if (isTorchOn) amberGlow else Color.Transparent
                )
                .clip(CircleShape)
                .background(heroColor)
                .border(
                    width = 3.dp,
                    color = if (isTorchOn) amberGlow else darkSurfaceVariant.copy(alpha = 0.5f),
                    shape = CircleShape
                )
                .clickable { onToggleTorch() },
            contentAlignment = Alignment.Center
        ) {
            Column(
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The icon, its tint and the label below all switch on the same isTorchOn flag, so
                // the dark-on-amber and light-on-grey pairings always change together.
                Icon(
                    imageVector = if (isTorchOn) Icons.Filled.FlashlightOn else Icons.Filled.FlashlightOff,
                    contentDescription = "Torch State",
                    modifier = Modifier.size(68.dp),
                    tint = if (isTorchOn) Color.Black else lightText.copy(alpha = 0.7f)
                )
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = if (isTorchOn) "LIT" else "OFF",
                    color = if (isTorchOn) Color.Black else subtitleText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Black
                )
            }
        }
        // This helper text only describes the two ways to toggle; the tap itself is handled by the
        // clickable on the circle above.
        Text(
            text = if (isTorchOn) "Flashlight is ON • Tap to turn off" else "Tap circle to toggle or double-shake",
            color = subtitleText,
            fontSize = 12.sp,
            modifier = Modifier.padding(bottom = 20.dp)
        )

        // Master detection service toggle
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = darkSurface)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the title and status text all the width left over after the
                // Switch, so long text wraps instead of squeezing the switch.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Double Chop Detection",
                        color = lightText,
                        style = MaterialTheme.typography.titleLarge
                    )
                    Text(
                        text = if (isServiceEnabled) "Active in background & screen off" else "Service is paused",
                        color = if (isServiceEnabled) successGreen else warningRed,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                // The new checked value goes straight to onToggleService, and isServiceEnabled is
                // not copied into local state. The switch therefore moves only when the caller
                // passes the new value back in.
                Switch(
                    checked = isServiceEnabled,
                    onCheckedChange = onToggleService,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = amberPrimary,
                        checkedTrackColor = amberDark.copy(alpha = 0.5f)
                    )
                )
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Live acceleration telemetry tracker
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = darkSurface)
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Icons.Filled.Speed,
                            contentDescription = "Sensor",
                            modifier = Modifier.size(20.dp),
                            tint = amberPrimary
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = "Live Motion Calibrator",
                            color = lightText,
                            style = MaterialTheme.typography.titleLarge
                        )
                    }

                    // Last shake event alert label
                    if (liveMetrics.lastEvent.isNotEmpty()) {
                        // The "Triggered" check is a case-sensitive substring test on the event
                        // text. Any other non-empty event gets the amber chip, and an empty event
                        // hides the chip entirely.
                        Box(
                            modifier = Modifier
                                .background(
                                    if (liveMetrics.lastEvent.contains("Triggered")) successGreen.copy(alpha = 0.2f) else amberPrimary.copy(alpha = 0.2f),
                                    RoundedCornerShape(8.dp)
                                )
                                .padding(horizontal = 8.dp, vertical = 4.dp)
                        ) {
                            Text(
                                text = liveMetrics.lastEvent,
                                color = if (liveMetrics.lastEvent.contains("Triggered")) successGreen else amberPrimary,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))

                // Force and target readout
                val progressPercentage = (liveMetrics.acceleration / 35.0f).coerceIn(0f, 1f)
                val targetPercentage = (sensitivity.floatValue / 35.0f).coerceIn(0f, 1f)
                // Both readouts redraw on each recomposition. The Target value comes from the same
                // sensitivity holder the slider writes, so dragging the slider updates it
                // immediately.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // String.format uses the default locale, so the decimal separator may be a
                    // comma on some devices. The value is rounded to one decimal place, for
                    // example 16.54 shows as "16.5".
                    Text(
                        text = "Force: ${"%.1f".format(liveMetrics.acceleration)} m/s²",
                        color = lightText,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Text(
                        text = "Target: ${"%.1f".format(sensitivity.floatValue)} m/s²",
                        color = amberPrimary,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Bold
                    )
                }

                Spacer(modifier = Modifier.height(6.dp))

                // Live force meter bar
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(12.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(darkSurfaceVariant)
                ) {
                    // The fill width is acceleration / 35 clamped to 0..1. For example, 20 m/s²
                    // fills 20 / 35 ≈ 0.571 of the bar, 40 m/s² fills all of it, and a negative
                    // value fills none. The fill turns green once acceleration reaches the target,
                    // so 20 against a target of 16.5 is green and 15 is amber.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(progressPercentage)
                            .height(12.dp)
                            .background(
                                if (liveMetrics.acceleration >= sensitivity.floatValue) successGreen else amberPrimary
                            )
                    )
                }

                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "Chop or shake your phone to see the live meter hit the target line.",
                    color = subtitleText,
                    fontSize = 11.sp
                )
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Gesture configuration
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = darkSurface)
        ) {
            // The same state holders created above are passed in, not copies. A slider drag inside
            // this card therefore changes sensitivity for the Target readout and the meter colour
            // in this function too. onPreferenceChanged arrives there as onRefreshState.
            GestureSettingsCardContent(
                preferencesManager,
                onPreferenceChanged,
                gestureMode,
                sensitivity,
                liveMetrics,
                pocketMode,
                vibration,
                bootStart
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Pro access and premium options
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = darkSurface),
            border = if (isProUnlocked) BorderStroke(1.5.dp, amberPrimary.copy(alpha = 0.6f)) else null
        ) {
            // The arguments are positional and must follow ProAccessCardContent's parameter order:
            // isProUnlocked maps to isLifetime, isTrialAct to isTrial and daysLeft to
            // daysRemaining. activationErrorMsg and activationKeyInput are both
            // MutableState<String>, so swapping them would still compile but would mix up the key
            // and the error.
            ProAccessCardContent(
                isProUnlocked,
                isTrialAct,
                daysLeft,
                onCoffeeTip,
                preferencesManager,
                onPreferenceChanged,
                autoOffMins,
                vibrationStyle,
                onUpgradePro,
                activationErrorMsg,
                activationKeyInput,
                showRedeemDialog
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Battery optimization and notification settings
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = darkSurface)
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The icon turns green once the app is exempt from battery optimization. That
                    // exemption check is the same one that picks the message and decides whether
                    // the button is shown.
                    Icon(
                        imageVector = Icons.Filled.BatteryAlert,
                        contentDescription = "Battery",
                        tint = if (isIgnoringBattery) successGreen else amberPrimary,
                        modifier = Modifier.size(20.dp)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = "Background Reliability",
                        color = lightText,
                        style = MaterialTheme.typography.titleLarge
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))

                // The message depends only on the isIgnoringBattery value read during this
                // composition.
                val msgText = if (isIgnoringBattery) {
                    "✓ Battery optimization is disabled. Gestures will trigger reliably even in deep sleep."
                } else {
                    "For gestures to work when your phone screen is off / locked, set Battery Usage to 'Unrestricted'."
                }

                Text(
                    text = msgText,
                    color = subtitleText,
                    fontSize = 12.sp,
                    style = MaterialTheme.typography.bodyMedium
                )

                // The button is shown only while the app is not exempt. After the user changes the
                // setting and comes back, the button goes away only when MainScreen next
                // recomposes and re-reads the PowerManager.
                if (!isIgnoringBattery) {
                    Spacer(modifier = Modifier.height(10.dp))
                    OutlinedButton(
                        onClick = {
                            try {
                                // This action asks about this app directly, so it needs a
                                // "package:" URI that names this app's package. If startActivity
                                // throws, control falls to the catch block below.
                                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                                intent.data = Uri.parse("package:${context.packageName}")
                                context.startActivity(intent)
                            } catch (e: Exception) {
                                // The fallback opens the general battery-optimization list, which
                                // takes no package data; the user then finds the app in that list.
                                val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                                context.startActivity(intent)
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Disable Battery Optimization")
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))
                HorizontalDivider(color = darkSurfaceVariant)
                Spacer(modifier = Modifier.height(12.dp))

                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Filled.Notifications,
                        contentDescription = "Notification Icon",
                        tint = amberPrimary,
                        modifier = Modifier.size(20.dp)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = "Notification & Status Icon",
                        color = lightText,
                        style = MaterialTheme.typography.titleLarge
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "The notification is now set to Silent (no status bar icon). To hide the notification completely from the lock screen and notification tray as well, tap below and toggle notifications Off.",
                    color = subtitleText,
                    fontSize = 12.sp,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(modifier = Modifier.height(10.dp))
                OutlinedButton(
                    onClick = {
                        try {
                            // ACTION_APP_NOTIFICATION_SETTINGS takes the package name as
                            // EXTRA_APP_PACKAGE, not as a data URI, and opens this app's
                            // notification page.
                            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                            context.startActivity(intent)
                        } catch (e: Exception) {
                            // If the first launch throws, this fallback opens the app's details
                            // page, which does take a "package:" data URI.
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            intent.data = Uri.parse("package:${context.packageName}")
                            context.startActivity(intent)
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Open notification settings")
                }
            }
        }

        Spacer(modifier = Modifier.height(24.dp))
    }

    // Redeem Key Dialog
    if (showRedeemDialog.value) {
        // The dialog is composed after the scrolling Column, outside it, so it is not part of the
        // scroll content; AlertDialog shows in its own window whenever showRedeemDialog is true.
        // Dismissing it only hides it and keeps the typed key and any error until the Pro card
        // clears them on the next open.
        AlertDialog(
            onDismissRequest = { showRedeemDialog.value = false },
            confirmButton = {
                Button(
                    onClick = {
                        if (preferencesManager.redeemActivationKey(activationKeyInput.value)) {
                            // On success the dialog closes before onPreferenceChanged runs. The
                            // typed key is left in place, because the Pro card's button clears it
                            // before the next open.
                            showRedeemDialog.value = false
                            onPreferenceChanged()
                        } else {
                            // On failure the dialog stays open with the typed key unchanged, so
                            // the user can correct it. The message stays until the next edit.
                            activationErrorMsg.value = "Invalid activation key"
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = amberPrimary)
                ) {
                    Text("Activate", color = Color.Black)
                }
            },
            dismissButton = {
                TextButton(onClick = { showRedeemDialog.value = false }) {
                    Text("Cancel", color = subtitleText)
                }
            },
            title = {
                Text(
                    text = "Offline Key Activation",
                    color = amberPrimary,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Column {
                    Text(
                        text = "ChopTorch uses secure offline license tokens.",
                        color = lightText,
                        fontSize = 12.sp
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    // Each keystroke stores the new text and clears the error in one step, so a
                    // stale "Invalid activation key" disappears as soon as the user edits.
                    // singleLine keeps the field to one line.
                    OutlinedTextField(
                        value = activationKeyInput.value,
                        onValueChange = { activationKeyInput.value = it; activationErrorMsg.value = "" },
                        label = { Text("Activation Key") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = amberPrimary,
                            focusedLabelColor = amberPrimary
                        )
                    )

                    // The spacer and the error line are composed only while the message is
                    // non-empty, so the dialog grows by one line after a failed attempt and
                    // shrinks again on the next keystroke.
                    if (activationErrorMsg.value.isNotEmpty()) {
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(activationErrorMsg.value, color = warningRed, fontSize = 11.sp)
                    }
                }
            },
            containerColor = darkSurface
        )
    }
}

// Content of the settings card: gesture style chips, sensitivity slider, and the
// pocket, vibration and boot switches. Every change is persisted and then reported.
@Composable
fun ColumnScope.GestureSettingsCardContent(
    manager: PreferencesManager,
    onRefreshState: () -> Unit,
    gestureMode: MutableState<String>,
    sensitivity: MutableFloatState,
    metrics: ShakeDetector.SensorMetrics,
    isPocketModeEnabled: MutableState<Boolean>,
    isVibrationEnabled: MutableState<Boolean>,
    startOnBoot: MutableState<Boolean>
) {
    // This inner Column adds the 16 dp padding inside the card. The ColumnScope receiver means the
    // function can only be called from a Column-scoped block such as a Card's content.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Gesture Settings",
            color = lightText,
            style = MaterialTheme.typography.titleLarge
        )
        Spacer(modifier = Modifier.height(14.dp))
        // 1. Selection Chips for Mode
        Text(
            text = "Gesture Style",
            color = subtitleText,
            fontSize = 12.sp
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // In each pair, the first value is the key that gets saved and compared and the second
            // is the chip label. The list order sets the chips' left-to-right order.
            val modes = listOf("both" to "Both (Best)", "sideways" to "Sideways", "chop" to "Chop")
            // Clicking a chip first sets local state so the highlight moves at once, then saves
            // the key through the manager, then calls onRefreshState. Clicking the chip that is
            // already selected repeats all three steps with the same key.
            modes.forEach { (key, label) ->
                FilterChip(
                    selected = gestureMode.value == key,
                    onClick = {
                        gestureMode.value = key
                        manager.setGestureMode(key)
                        onRefreshState()
                    },
                    label = { Text(text = label, fontSize = 12.sp) },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = amberPrimary,
                        selectedLabelColor = Color.Black
                    )
                )
            }
        }
        Spacer(modifier = Modifier.height(16.dp))
        // 2. Sensitivity Slider
        Text(
            text = "Sensitivity Threshold: ${String.format("%.1f", sensitivity.floatValue)} m/s²",
            color = lightText,
            fontSize = 14.sp
        )
        // onValueChange fires on every movement during a drag, so setSensitivity and
        // onRefreshState run many times per drag, not once at release. The slider has no steps, so
        // any value from 10 to 30 can be saved, for example 16.53.
        Slider(
            value = sensitivity.floatValue,
            onValueChange = {
                sensitivity.floatValue = it
                manager.setSensitivity(it)
                onRefreshState()
            },
            valueRange = 10f..30f,
            colors = SliderDefaults.colors(
                thumbColor = amberPrimary,
                activeTrackColor = amberPrimary,
                inactiveTrackColor = darkSurfaceVariant
            )
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(text = "Gentle (12.5)", color = subtitleText, fontSize = 11.sp)
            Text(text = "Normal (16.5)", color = subtitleText, fontSize = 11.sp)
            Text(text = "Firm (22.0)", color = subtitleText, fontSize = 11.sp)
        }
        Spacer(modifier = Modifier.height(16.dp))
        HorizontalDivider(color = darkSurfaceVariant)
        Spacer(modifier = Modifier.height(12.dp))
        // 3. Pocket Mode Guard Toggle
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the title and proximity text take the space left over after the
            // Switch, as in the service card.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Icon(
                        imageVector = Icons.Default.Security,
                        contentDescription = "Pocket",
                        modifier = Modifier.size(18.dp),
                        tint = amberPrimary
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = "Pocket Mode Guard",
                        color = lightText,
                        fontWeight = FontWeight.Medium
                    )
                }
                // isCovered is read when this composes, so the text only changes when something
                // else makes the card recompose. Both the text and its colour come from the same
                // check.
                Text(
                    text = if (metrics.isCovered) "Proximity sensor: COVERED (Gestures ignored)" else "Proximity sensor: CLEAR",
                    color = if (metrics.isCovered) warningRed else subtitleText,
                    fontSize = 11.sp
                )
            }
            // This follows the same order as the gesture chips: local state, then
            // setPocketModeEnabled, then onRefreshState. The switch only changes the stored
            // preference; the covered or clear line above comes from metrics, not from this flag.
            Switch(
                checked = isPocketModeEnabled.value,
                onCheckedChange = {
                    isPocketModeEnabled.value = it
                    manager.setPocketModeEnabled(it)
                    onRefreshState()
                },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = amberPrimary,
                    checkedTrackColor = amberDark.copy(alpha = 0.5f)
                )
            )
        }
        Spacer(modifier = Modifier.height(12.dp))
        HorizontalDivider(color = darkSurfaceVariant)
        Spacer(modifier = Modifier.height(12.dp))
        // 4. Vibrations Toggle
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Default.Vibration,
                    contentDescription = "Vibration",
                    modifier = Modifier.size(18.dp),
                    tint = amberPrimary
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = "Haptic Vibration Click",
                    color = lightText,
                    fontWeight = FontWeight.Medium
                )
            }
            // isVibrationEnabled is the holder created in MainScreen, so this write also updates
            // MainScreen's copy. The new value is saved before onRefreshState is called.
            Switch(
                checked = isVibrationEnabled.value,
                onCheckedChange = {
                    isVibrationEnabled.value = it
                    manager.setVibrationEnabled(it)
                    onRefreshState()
                },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = amberPrimary,
                    checkedTrackColor = amberDark.copy(alpha = 0.5f)
                )
            )
        }
        Spacer(modifier = Modifier.height(12.dp))
        HorizontalDivider(color = darkSurfaceVariant)
        Spacer(modifier = Modifier.height(12.dp))
        // 5. Start On Boot Toggle
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Default.PhoneAndroid,
                    contentDescription = "Boot",
                    modifier = Modifier.size(18.dp),
                    tint = amberPrimary
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = "Auto-Start On Phone Boot",
                    color = lightText,
                    fontWeight = FontWeight.Medium
                )
            }
            // This is the same local, save, refresh order as the other switches. The boot
            // preference is only written here; nothing on this screen reads it back except the
            // switch.
            Switch(
                checked = startOnBoot.value,
                onCheckedChange = {
                    startOnBoot.value = it
                    manager.setStartOnBoot(it)
                    onRefreshState()
                },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = amberPrimary,
                    checkedTrackColor = amberDark.copy(alpha = 0.5f)
                )
            )
        }
    }
}

/**
 * Renders the Pro card in one of three states: lifetime, active trial, or expired trial. Choices
 * made here are written through the manager and reported to the caller through
 * onPreferenceChanged. The dialog state objects belong to the caller; this card only resets and
 * opens them.
 */
@Composable
private fun ColumnScope.ProAccessCardContent(isLifetime: Boolean, isTrial: Boolean, daysRemaining: Int, onCoffeeTip: () -> Unit, manager: PreferencesManager, onPreferenceChanged: () -> Unit, autoOffMinutes: MutableState<Int>, vibrationStyle: MutableState<String>, onUpgradePro: () -> Unit, activationErrorMsg: MutableState<String>, activationKeyInput: MutableState<String>, showRedeemDialog: MutableState<Boolean>) {
    // The outer padding matches the gesture card so both cards line up inside their Card
    // containers.
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier
            .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(imageVector = Icons.Default.Star, contentDescription = "Pro", modifier = Modifier.size(22.dp), tint = amberPrimary)
                Spacer(modifier = Modifier.width(8.dp))
                Text(text = "ChopTorch Pro", color = lightText, style = MaterialTheme.typography.titleLarge)
            }
            // The when block keeps the same priority as MainScreen's banner: lifetime, then trial,
            // then expired. A lifetime user is never shown the trial badge.
            val badgeBgColor = when { isLifetime -> amberPrimary.copy(alpha = 0.2f) 
             isTrial -> Color(0xFF38BDF8).copy(alpha = 0.15f) 
             else -> warningRed.copy(alpha = 0.18f) 
            }
            Box(modifier = Modifier.background(badgeBgColor, RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 4.dp)) {
                // The badge text and colour use the same if/else order as badgeBgColor, so all
                // three always describe one state.
                Text(text = if (isLifetime) "★ LIFETIME ACTIVE" else if (isTrial) "28-DAY TRIAL" else "TRIAL EXPIRED", color = if (isLifetime) amberPrimary else if (isTrial) Color(0xFF38BDF8) else warningRed, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(modifier = Modifier.height(10.dp))
        // The body, and whether the settings below appear, depend on this three-way branch.
        if (isLifetime) {
            Text(text = "You own ChopTorch Lifetime Access! Thank you for supporting 100% ad-free indie development.", color = subtitleText, fontSize = 12.sp, style = MaterialTheme.typography.bodyMedium)
        } else if (isTrial) {
            Text(text = "Enjoy 28 days of full, unrestricted access. If you love it, keep it forever for a one-time £2.99. No subscriptions, zero ads.", color = subtitleText, fontSize = 12.sp, style = MaterialTheme.typography.bodyMedium)
            Spacer(modifier = Modifier.height(10.dp))
            // Share of the trial already used, drawn as the bar's fill
            val progress = ((28 - daysRemaining) / 28f).coerceIn(0f, 1f)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // The day number is 29 - daysRemaining: 28 remaining gives Day 1, 20 gives Day 9,
                // and 1 gives Day 28. With 20 days left the bar above fills (28 - 20) / 28 ≈ 0.29.
                // The clamp keeps the fill at 0 when more than 28 days remain and at 1 when the
                // count goes negative.
                Text(text = "Day ${29 - daysRemaining} of 28", color = lightText, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                Text(text = "$daysRemaining days remaining", color = Color(0xFF38BDF8), fontSize = 11.sp)
            }
            Spacer(modifier = Modifier.height(4.dp))
            Box(modifier = Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(darkSurfaceVariant)
            ) {
                // The inner box's width is the clamped progress fraction of the track, drawn on
                // the same 6 dp height inside the rounded, clipped track.
                Box(modifier = Modifier.fillMaxWidth(progress).height(6.dp).background(Color(0xFF38BDF8)))
            }
        } else {
            Text(text = "Your 28-day free trial has ended. To continue using the double-chop gesture and keep ChopTorch active forever, unlock Lifetime Access for a one-time £2.99.", color = warningRed.copy(alpha = 0.9f), fontSize = 12.sp, style = MaterialTheme.typography.bodyMedium)
        }
        // The timer and rhythm settings are composed only for lifetime or an active trial. Once
        // the trial expires they disappear from the card, but nothing here clears their stored
        // values.
        if (isLifetime || isTrial) {
            Spacer(modifier = Modifier.height(14.dp))
            HorizontalDivider(color = darkSurfaceVariant)
            Spacer(modifier = Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(imageVector = Icons.Default.Timer, contentDescription = "Timer", modifier = Modifier.size(18.dp), tint = amberPrimary)
                Spacer(modifier = Modifier.width(6.dp))
                Text(text = "Auto-Off Sleep Timer", color = lightText, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            }
            Text(text = "Automatically turns off flashlight if accidentally left on in pocket.", color = subtitleText, fontSize = 11.sp, modifier = Modifier.padding(top = 2.dp, bottom = 8.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Each option pairs whole minutes with a label; 0 is labelled "Off" rather than
                // "0m".
                val timeOptions = listOf(0 to "Off", 1 to "1m", 2 to "2m", 5 to "5m", 10 to "10m")
                for (opt in timeOptions) {
                    // The selection test compares the stored minutes with each option. A stored
                    // value not in the list, such as 3, leaves every chip unselected.
                    val isSelected = autoOffMinutes.value == opt.first
                    // Sets the local state first so the chip highlights at once, then saves the
                    // choice through the manager, then calls onPreferenceChanged so the caller
                    // can react to the saved value.
                    FilterChip(selected = isSelected, onClick = {
                        autoOffMinutes.value = opt.first
                        manager.setAutoOffMinutes(opt.first)
                        onPreferenceChanged()
                    }, label = { Text(text = opt.second, fontSize = 11.sp) }, colors = FilterChipDefaults.filterChipColors(selectedContainerColor = amberPrimary, selectedLabelColor = Color.Black))
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            HorizontalDivider(color = darkSurfaceVariant)
            Spacer(modifier = Modifier.height(12.dp))
            Text(text = "Haptic Vibration Rhythm", color = lightText, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Row(modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // The first value in each pair is the key that gets saved and compared; the second
                // is only the label shown. "motorola" appears as "Classic". If vibrationStyle holds
                // a value not in this list, no chip is selected.
                val styleOptions = listOf("motorola" to "Classic", "crisp" to "Crisp", "pulse" to "Pulse", "subtle" to "Subtle")
                for (opt in styleOptions) {
                    val isSelected = vibrationStyle.value == opt.first
                    // This uses the same update order as the timer chips. The write goes to
                    // MainScreen's vibrationStyle holder, so both functions see the new key.
                    FilterChip(selected = isSelected, onClick = {
                        vibrationStyle.value = opt.first
                        manager.setVibrationStyle(opt.first)
                        onPreferenceChanged()
                    }, label = { Text(text = opt.second, fontSize = 11.sp) }, colors = FilterChipDefaults.filterChipColors(selectedContainerColor = amberPrimary, selectedLabelColor = Color.Black))
                }
            }
        }
        Spacer(modifier = Modifier.height(16.dp))
        // Non-lifetime users see the purchase button next to the coffee tip. Lifetime users get a
        // single full-width coffee tip button instead.
        if (!isLifetime) {
            // After the 10 dp gap, the weights share the remaining width 1 : 0.75. The purchase
            // button gets 1 / 1.75 ≈ 57 % and the tip button 0.75 / 1.75 ≈ 43 %.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Button(onClick = onUpgradePro, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = amberPrimary, contentColor = Color.Black)) {
                    // Only the label changes between an active and an expired trial; both call
                    // onUpgradePro.
                    Text(text = if (isTrial) "Unlock Lifetime (£2.99)" else "Resume Access (£2.99)", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
                // The content is the shared tipCoffeeLabel lambda defined at the top of the file.
                OutlinedButton(onClick = onCoffeeTip, modifier = Modifier.weight(0.75f), content = tipCoffeeLabel)
            }
        } else {
            OutlinedButton(onClick = onCoffeeTip, modifier = Modifier.fillMaxWidth(), content = sendCoffeeTipLabel)
        }
        if (!isLifetime) {
            Spacer(modifier = Modifier.height(4.dp))
            // Both fields are cleared before showRedeemDialog is set, so the dialog's first frame
            // already shows an empty field and no error from an earlier attempt. This button is
            // hidden for lifetime users, so they cannot reopen the dialog from here.
            TextButton(onClick = {
                activationErrorMsg.value = ""
                activationKeyInput.value = ""
                showRedeemDialog.value = true
            }, modifier = Modifier.fillMaxWidth()) {
                Text(text = "I have a Lifetime Unlock Key", color = subtitleText, fontSize = 12.sp, textDecoration = androidx.compose.ui.text.style.TextDecoration.Underline)
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        // FLAG_DEBUGGABLE is a bit in applicationInfo.flags, so the test is a bitwise AND checked
        // against zero. The test row is composed only when that bit is set, and the check runs on
        // each recomposition.
        val isDebuggableBuild = (LocalContext.current.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        if (isDebuggableBuild) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                // The manager call comes first and onPreferenceChanged second, so the caller
                // reacts to the already-changed trial state.
                TextButton(onClick = {
                    manager.expireTrialForTesting()
                    onPreferenceChanged()
                }) {
                    Text(text = "[Test] Expire Trial", color = subtitleText.copy(alpha = 0.6f), fontSize = 10.sp)
                }
                // This follows the same order as the expire button: change the stored trial state
                // through the manager, then report it.
                TextButton(onClick = {
                    manager.resetTrialForTesting()
                    onPreferenceChanged()
                }) {
                    Text(text = "[Test] Reset Start", color = subtitleText.copy(alpha = 0.6f), fontSize = 10.sp)
                }
            }
        }
    }
}
