package net.sybetec.choptorch.ui

import android.content.pm.ApplicationInfo
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.sybetec.choptorch.PreferencesManager
import net.sybetec.choptorch.ui.theme.amberPrimary
import net.sybetec.choptorch.ui.theme.darkSurfaceVariant
import net.sybetec.choptorch.ui.theme.lightText
import net.sybetec.choptorch.ui.theme.subtitleText
import net.sybetec.choptorch.ui.theme.warningRed

/**
 * Renders the Pro card in one of three states: lifetime, active trial, or expired trial. Choices
 * made here are written through the manager and reported to the caller through onTrialChanged. The
 * dialog state objects belong to the caller; this card only resets and opens them.
 */
@Composable
private fun ColumnScope.MainScreenCardContent(isLifetime: Boolean, isTrial: Boolean, daysRemaining: Int, onSecondary: () -> Unit, manager: PreferencesManager, onTrialChanged: () -> Unit, sleepMinutes: MutableState<Int>, hapticKey: MutableState<String>, onUnlock: () -> Unit, licenseInput: MutableState<String>, promoInput: MutableState<String>, showUnlockDialog: MutableState<Boolean>) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier
            .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(imageVector = Icons.Default.Star, contentDescription = "Pro", modifier = Modifier.size(22.dp), tint = amberPrimary)
                Spacer(modifier = Modifier.width(8.dp))
                Text(text = "ChopTorch Pro", color = lightText, style = MaterialTheme.typography.titleLarge)
            }
            // Lifetime takes priority over trial. If neither is true, the trial is treated as
            // expired. The text and colour chosen below follow the same order.
            val badgeBgColor = when { isLifetime -> amberPrimary.copy(alpha = 0.2f) 
             isTrial -> Color(0xFF38BDF8).copy(alpha = 0.15f) 
             else -> warningRed.copy(alpha = 0.18f) 
            }
            Box(modifier = Modifier.background(badgeBgColor, RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 4.dp)) {
                // The badge says "28-DAY TRIAL" whatever the day count; the remaining days are
                // shown in the progress row.
                Text(text = if (isLifetime) "★ LIFETIME ACTIVE" else if (isTrial) "28-DAY TRIAL" else "TRIAL EXPIRED", color = if (isLifetime) amberPrimary else if (isTrial) Color(0xFF38BDF8) else warningRed, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(modifier = Modifier.height(10.dp))
        if (isLifetime) {
            Text(text = "You own ChopTorch Lifetime Access! Thank you for supporting 100% ad-free indie development.", color = subtitleText, fontSize = 12.sp, style = MaterialTheme.typography.bodyMedium)
        } else if (isTrial) {
            Text(text = "Enjoy 28 days of full, unrestricted access. If you love it, keep it forever for a one-time £2.99. No subscriptions, zero ads.", color = subtitleText, fontSize = 12.sp, style = MaterialTheme.typography.bodyMedium)
            Spacer(modifier = Modifier.height(10.dp))
            // Share of the trial already used, drawn as the bar's fill
            val progress = ((28 - daysRemaining) / 28f).coerceIn(0f, 1f)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // Day number counts up as days remaining count down: 28 remaining shows "Day 1", 1
                // remaining shows "Day 28". Unlike the progress value above, this number is not
                // clamped.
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
                // fillMaxWidth takes a fraction of the track's width. With 21 days remaining,
                // progress is 7/28 = 0.25, so a quarter of the bar is filled. A progress of 0
                // draws an empty track.
                Box(modifier = Modifier.fillMaxWidth(progress).height(6.dp).background(Color(0xFF38BDF8)))
            }
        } else {
            Text(text = "Your 28-day free trial has ended. To continue using the double-chop gesture and keep ChopTorch active forever, unlock Lifetime Access for a one-time £2.99.", color = warningRed.copy(alpha = 0.9f), fontSize = 12.sp, style = MaterialTheme.typography.bodyMedium)
        }
        // The sleep timer and haptic settings appear only while access is active. An expired trial
        // hides them.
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
                // The first value in each pair is the minute count that gets saved. 0 stands for
                // "Off", so it is saved as zero minutes and not as a missing value.
                val timeOptions = listOf(0 to "Off", 1 to "1m", 2 to "2m", 5 to "5m", 10 to "10m")
                for (opt in timeOptions) {
                    // A chip is selected only when its value equals the current state, so at most
                    // one chip is highlighted at a time.
                    val isSelected = sleepMinutes.value == opt.first
                    // Sets the local state first so the chip highlights at once, then saves the
                    // choice through the manager, then calls onTrialChanged so the caller can
                    // react to the saved value.
                    FilterChip(selected = isSelected, onClick = {
                        sleepMinutes.value = opt.first
                        manager.setSleepTimerMinutes(opt.first)
                        onTrialChanged()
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
                // is only the label shown. "motorola" appears as "Classic". If hapticKey holds a
                // value not in this list, no chip is selected.
                val modeOptions = listOf("motorola" to "Classic", "crisp" to "Crisp", "pulse" to "Pulse", "subtle" to "Subtle")
                for (m_opt in modeOptions) {
                    val isSelected = hapticKey.value == m_opt.first
                    FilterChip(selected = isSelected, onClick = {
                        hapticKey.value = m_opt.first
                        manager.setHapticStyle(m_opt.first)
                        onTrialChanged()
                    }, label = { Text(text = m_opt.second, fontSize = 11.sp) }, colors = FilterChipDefaults.filterChipColors(selectedContainerColor = amberPrimary, selectedLabelColor = Color.Black))
                }
            }
        }
        Spacer(modifier = Modifier.height(16.dp))
        // Non-lifetime users see the purchase button next to Permissions. Lifetime users get a
        // single full-width Permissions button instead.
        if (!isLifetime) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Button(onClick = onUnlock, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = amberPrimary, contentColor = Color.Black)) {
                    Text(text = if (isTrial) "Unlock Lifetime (£2.99)" else "Resume Access (£2.99)", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
                // With weights 1 and 0.75, the unlock button takes about 57% of the width left
                // after spacing, and this button takes about 43%.
                OutlinedButton(onClick = onSecondary, modifier = Modifier.weight(0.75f)) {
                    Text(text = "Permissions", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
        } else {
            OutlinedButton(onClick = onSecondary, modifier = Modifier.fillMaxWidth()) {
                Text(text = "Review Setup Permissions", fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
        if (!isLifetime) {
            Spacer(modifier = Modifier.height(4.dp))
            // Both inputs are cleared before the dialog opens, so text from an earlier attempt is
            // not shown again.
            TextButton(onClick = {
                licenseInput.value = ""
                promoInput.value = ""
                showUnlockDialog.value = true
            }, modifier = Modifier.fillMaxWidth()) {
                Text(text = "I have a Lifetime Unlock Key", color = subtitleText, fontSize = 12.sp, textDecoration = androidx.compose.ui.text.style.TextDecoration.Underline)
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        // Reads the manifest's debuggable flag at runtime, so the test controls below appear only
        // in debuggable builds.
        val isDebuggableBuild = (LocalContext.current.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        if (isDebuggableBuild) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                TextButton(onClick = {
                    manager.expireTrialForTesting()
                    onTrialChanged()
                }) {
                    Text(text = "[Test] Expire Trial", color = subtitleText.copy(alpha = 0.6f), fontSize = 10.sp)
                }
                TextButton(onClick = {
                    manager.resetTrialForTesting()
                    onTrialChanged()
                }) {
                    Text(text = "[Test] Reset Start", color = subtitleText.copy(alpha = 0.6f), fontSize = 10.sp)
                }
            }
        }
    }
}
