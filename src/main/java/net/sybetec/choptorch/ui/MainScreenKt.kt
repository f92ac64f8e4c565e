/*
 * Compose helpers for a settings screen and a license-key dialog. Settings handlers write the new
 * value into Compose state, save it through PreferencesManager and then call onConfigChanged. The
 * dialog pieces share three MutableStates: the typed key, an error message and an open flag.
 * Typing clears the error, and Verify either unlocks and closes the dialog or sets the error.
 */
package net.sybetec.choptorch.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.sybetec.choptorch.LicenseValidator
import net.sybetec.choptorch.PreferencesManager
import net.sybetec.choptorch.ui.theme.amberPrimary
import net.sybetec.choptorch.ui.theme.subtitleText
import net.sybetec.choptorch.ui.theme.warningRed

/**
 * Updates the visible state first, then saves the minutes, and calls onConfigChanged only after
 * the save call returns. The minutes value is passed through without any range check.
 */
private fun autoOffOptionSelected(
    minutes: Int,
    preferencesManager: PreferencesManager,
    onConfigChanged: () -> Unit,
    autoOffState: MutableState<Int>
) {
    setAutoOffState(autoOffState, minutes)
    preferencesManager.setAutoOffMinutes(minutes)
    onConfigChanged()
}


/**
 * Follows the same order as the auto-off handler: state, then preference, then callback. The style
 * string is stored exactly as given, with no check.
 */
private fun vibrationStyleSelected(
    style: String,
    preferencesManager: PreferencesManager,
    onConfigChanged: () -> Unit,
    vibrationStyleState: MutableState<String>
) {
    setVibrationStyleState(vibrationStyleState, style)
    preferencesManager.setVibrationStyle(style)
    onConfigChanged()
}


// --- License Popup Dialog ---

@Composable
private fun licenseKeyContent(
    licenseKeyState: MutableState<String>,
    licenseErrorState: MutableState<String>
) {
    Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            text = "Enter the license key (e.g. CT-XXXX-XXXX-XXXX) from your website purchase:",
            color = subtitleText,
            fontSize = 13.sp
        )
        Spacer(Modifier.height(12.dp))
        // Each edit uppercases the whole field, so typing "ct-ab12" stores "CT-AB12". It also
        // clears any error, so an old message goes away on the next keystroke.
        OutlinedTextField(
            value = licenseKeyValue(licenseKeyState),
            onValueChange = { setLicenseKey(licenseKeyState, it.uppercase()); setLicenseError(licenseErrorState, "") },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("License Key") },
            placeholder = { Text("CT-XXXX-XXXX-XXXX") },
            singleLine = true
        )

        // An empty error string means there is no error. The spacer and red text appear only when
        // a message is set.
        if (licenseErrorValue(licenseErrorState).isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text(licenseErrorValue(licenseErrorState), color = warningRed, fontSize = 12.sp)
        }
    }
}

/**
 * Only draws the button. All verification work is in licenseVerifyAction, so the click logic can
 * change without touching the layout.
 */
@Composable
private fun licenseVerifyButton(
    preferencesManager: PreferencesManager,
    onConfigChanged: () -> Unit,
    licenseKeyState: MutableState<String>,
    dialogOpenState: MutableState<Boolean>,
    licenseErrorState: MutableState<String>
) {
    Button(
        onClick = {
            licenseVerifyAction(preferencesManager, onConfigChanged, licenseKeyState, dialogOpenState, licenseErrorState)
        },
        colors = ButtonDefaults.buttonColors(containerColor = amberPrimary)
    ) {
        Text("Verify")
    }
}

/**
 * Trims the key before checking it, so pasted spaces around a valid key still pass. On success it
 * sets the lifetime flag, notifies the caller and closes the dialog. On failure the dialog stays
 * open and the typed key is kept.
 */
private fun licenseVerifyAction(
    preferencesManager: PreferencesManager,
    onConfigChanged: () -> Unit,
    licenseKeyState: MutableState<String>,
    dialogOpenState: MutableState<Boolean>,
    licenseErrorState: MutableState<String>
) {
    val key = licenseKeyValue(licenseKeyState).trim()
    if (LicenseValidator.verify(key)) {
        preferencesManager.setLifetimeUnlocked(true)
        onConfigChanged()
        setDialogOpen(dialogOpenState, false)
    } else {
        setLicenseError(licenseErrorState, "Invalid license key format or signature.")
    }
}

@Composable
private fun closeButton(dialogOpenState: MutableState<Boolean>) {
    // Closes the dialog without clearing the key or error states, so reopening it with the same
    // states shows the earlier input.
    TextButton(onClick = { setDialogOpen(dialogOpenState, false) }) {
        Text("Cancel")
    }
}

// Accessors for the screen's delegated state values
private fun colorValue(state: State<Color>): Color = state.value

private fun floatValue(state: State<Float>): Float = state.value

/**
 * Writes through floatValue, the primitive float property of MutableFloatState, rather than a
 * generic value.
 */
private fun setFloatState(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun setTextState(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setVibrationStyleState(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setAutoOffState(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun licenseKeyValue(state: State<String>): String = state.value

private fun licenseErrorValue(state: State<String>): String = state.value

/**
 * Setting this to false is the only way the helpers here close the dialog. The Verify success path
 * and Cancel both use it.
 */
private fun setDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setLicenseKey(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setLicenseError(state: MutableState<String>, value: String) {
    state.value = value
}
