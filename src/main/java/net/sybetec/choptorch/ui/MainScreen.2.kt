package net.sybetec.choptorch.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material.icons.filled.FlashlightOff
import androidx.compose.material.icons.filled.FlashlightOn
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
 * Single settings screen. Toggle and upgrade actions are passed in as callbacks, so this
 * composable owns only dialog state and local copies of preferences; the caller decides what the
 * torch, service and purchase buttons actually do.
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
    val context = LocalContext.current

    // Calibration, config states
    val sensitivity = remember { mutableFloatStateOf(preferencesManager.getSensitivity()) }
    // These remember blocks read preferencesManager only on first composition. A change made
    // elsewhere is not reflected here until the screen leaves composition and returns, so child
    // cards that edit a preference must update both the store and the matching state.
    val pocketMode = remember { mutableStateOf(preferencesManager.getPocketModeEnabled()) }
    val vibration = remember { mutableStateOf(preferencesManager.getVibrationEnabled()) }
    val bootStart = remember { mutableStateOf(preferencesManager.getStartOnBoot()) }
    val gestureMode = remember { mutableStateOf(preferencesManager.getGestureMode()) }
    val autoOffMins = remember { mutableStateOf(preferencesManager.getAutoOffMinutes()) }
    val vibrationStyle = remember { mutableStateOf(preferencesManager.getVibrationStyle()) }

    // Dialog states
    val showRedeemDialog = remember { mutableStateOf(false) }
    // The key text and error message outlive the dialog, because they are remembered at screen
    // level. Reopening the redeem dialog shows the last typed key and any error still set.
    val activationKeyInput = remember { mutableStateOf("") }
    val activationErrorMsg = remember { mutableStateOf("") }

    // Battery settings
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
    // This is evaluated on every recomposition with no listener. After returning from the battery
    // settings screen, the card updates only when something else triggers recomposition. A missing
    // PowerManager counts as "not ignoring", so the prompt stays visible.
    val isIgnoringBattery = powerManager?.isIgnoringBatteryOptimizations(context.packageName) == true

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
        // Both trial values are read straight from preferencesManager on each recomposition rather
        // than remembered. This lets the banner move from trial to expired without the screen
        // being recreated.
        val isTrialAct = preferencesManager.isTrialActive()

        // Banner priority is Pro, then trial, then expired. The same three-way order is repeated
        // for the background, the border, the text and its colour, so all four branches must be
        // kept in step.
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
            // daysLeft is shown as returned. The banner text itself does not clamp zero or
            // negative values; only isTrialAct picks which text appears.
            val bannerText = if (isProUnlocked) {
                "★ LIFETIME ACCESS UNLOCKED"
            } else if (isTrialAct) {
                "🗓️ 28-DAY FREE TRIAL • $daysLeft DAYS REMAINING"
            } else {
                "⚠️ TRIAL COMPLETED • UNLOCK FOR £2.99"
            }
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
        // The scale is applied before size and clip, so the 5% growth also enlarges the shadow and
        // the click area. A 170dp circle draws at about 178.5dp while lit.
        val heroScale by animateFloatAsState(
            targetValue = if (isTorchOn) 1.05f else 1.0f,
            animationSpec = tween(200),
            label = "heroScale"
        )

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
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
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
                    // The fill turns green when the current force reaches the target, using the
                    // unclamped values. A target above 35 can therefore leave a full bar amber.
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
            // The mutable state holders are passed down, not their values, so edits inside the
            // card update this screen's readouts, such as the Target label. Argument order is
            // positional and must match the callee's parameter list.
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
            // Positional arguments again. isTrialAct and daysLeft are the same values read for the
            // banner, so the card and the banner agree within one composition.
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

                if (!isIgnoringBattery) {
                    Spacer(modifier = Modifier.height(10.dp))
                    // The direct request dialog is tried first. If no activity handles it, or
                    // starting it throws, the general battery optimization list opens instead. A
                    // failure in the fallback is not caught.
                    OutlinedButton(
                        onClick = {
                            try {
                                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                                // The request intent needs the "package:" URI naming this app;
                                // without it the system has no target to ask about.
                                intent.data = Uri.parse("package:${context.packageName}")
                                context.startActivity(intent)
                            } catch (e: Exception) {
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
                // ACTION_APP_NOTIFICATION_SETTINGS with EXTRA_APP_PACKAGE opens this app's
                // notification page. If that throws, the app details page is opened through its
                // "package:" URI. Any exception in the fallback is not caught.
                OutlinedButton(
                    onClick = {
                        try {
                            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                            context.startActivity(intent)
                        } catch (e: Exception) {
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
        // Dismissing the dialog by tapping outside or by Cancel only hides it. The typed key and
        // the error stay in their remembered state.
        AlertDialog(
            onDismissRequest = { showRedeemDialog.value = false },
            confirmButton = {
                Button(
                    onClick = {
                        if (preferencesManager.redeemActivationKey(activationKeyInput.value)) {
                            // On a successful redeem the dialog is closed before
                            // onPreferenceChanged runs. This lets the caller refresh isProUnlocked
                            // and recompose with the Pro state.
                            showRedeemDialog.value = false
                            onPreferenceChanged()
                        } else {
                            // A failed key leaves the dialog open and sets a fixed message. Any
                            // edit in the field clears it again through onValueChange.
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

                    // An empty string means "no error", so the error row is omitted rather than
                    // drawn blank.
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
