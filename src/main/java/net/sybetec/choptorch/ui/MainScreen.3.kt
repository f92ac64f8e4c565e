package net.sybetec.choptorch.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.sybetec.choptorch.PreferencesManager
import net.sybetec.choptorch.ShakeDetector
import net.sybetec.choptorch.ui.theme.amberDark
import net.sybetec.choptorch.ui.theme.amberPrimary
import net.sybetec.choptorch.ui.theme.darkSurfaceVariant
import net.sybetec.choptorch.ui.theme.lightText
import net.sybetec.choptorch.ui.theme.subtitleText
import net.sybetec.choptorch.ui.theme.warningRed

// Content of the settings card: gesture style chips, sensitivity slider, and the
// pocket, vibration and boot switches. Every change is persisted and then reported.
@Composable
fun ColumnScope.SettingsCardContent(
    manager: PreferencesManager,
    onRefreshState: () -> Unit,
    gestureMode: MutableState<String>,
    sensitivity: MutableFloatState,
    metrics: ShakeDetector.SensorMetrics,
    isPocketModeEnabled: MutableState<Boolean>,
    isVibrationEnabled: MutableState<Boolean>,
    startOnBoot: MutableState<Boolean>
) {
    // All five sections stack from the top in a single padded column. The Spacer and
    // HorizontalDivider groups separate the three switch rows.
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
            // The first item of each pair is the key that is compared with gestureMode and passed
            // to setGestureMode. The second item is only the chip text. If gestureMode holds a key
            // not in this list, no chip shows as selected.
            val modes = listOf("both" to "Both (Best)", "sideways" to "Sideways", "chop" to "Chop")
            // In every handler in this card, local state is set first so the control redraws at
            // once. The value is then persisted, and onRefreshState runs last, after both are up
            // to date.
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
        // Each drag step writes the new value to state, then to preferences, then calls
        // onRefreshState, so a single drag can persist and refresh many times. The slider keeps
        // values within 10 to 30 m/s², and only 10 to 30 reaches setSensitivity from here.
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
            // These three labels are plain text placed with SpaceBetween. They do not sit at their
            // values on the track, since 12.5, 16.5 and 22.0 are not evenly spaced across 10 to
            // 30.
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
            // weight(1f) lets the label column take the space left beside the Switch, so the long
            // proximity line wraps there and does not push the Switch off the row.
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
                // isCovered() is read when this composes, so the text only changes when something
                // else makes the card recompose. Both the text and its colour come from the same
                // check.
                Text(
                    text = if (metrics.isCovered()) "Proximity sensor: COVERED (Gestures ignored)" else "Proximity sensor: CLEAR",
                    color = if (metrics.isCovered()) warningRed else subtitleText,
                    fontSize = 11.sp
                )
            }
            // This only changes the stored preference. Whether gestures are ignored while the
            // proximity sensor is covered is up to the code that reads it.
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
            // This follows the same order as the other handlers: state, then preference, then
            // refresh.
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
            // This only stores the preference. Acting on it at boot is left to whatever reads
            // setStartOnBoot's value.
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
