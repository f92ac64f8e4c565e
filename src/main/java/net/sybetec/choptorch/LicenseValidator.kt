package net.sybetec.choptorch

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Offline check of an activation key CT-XXXX-XXXX-XXXX: the last group is the first four hex
 * digits, upper case, of HMAC-SHA256 over the first part ("CT-XXXX-XXXX") with the signing secret.
 */
object LicenseValidator {

    private const val SIGNING_SECRET = "sybetec-choptorch-offline-activation-v1"
    private val KEY_FORMAT = Regex("CT-[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}")

    fun verify(key: String): Boolean {
        // The regex must match the whole string, so lower case, spaces or extra characters fail.
        if (!KEY_FORMAT.matches(key)) return false
        // "CT-XXXX-XXXX" is 12 characters long.
        val payload = key.substring(0, 12)
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(SIGNING_SECRET.toByteArray(), "HmacSHA256"))
        // Two bytes become four upper-case hex digits.
        val signature = mac.doFinal(payload.toByteArray()).joinToString("") { "%02X".format(it) }.take(4)
        // Index 13 skips the third dash. For "CT-AAAA-BBBB-0000", "0000" is compared.
        return key.substring(13) == signature
    }
}
