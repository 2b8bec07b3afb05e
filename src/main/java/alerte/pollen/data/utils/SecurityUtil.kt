/*
 * Turns strings into lowercase hex: plain digests through MessageDigest, and HMACs through Mac
 * keyed by a salt string. Salts map each decimal digit to the character whose code is the digit
 * plus 64. The digits come from either the current hour since the epoch or a given millisecond
 * count, so encodeApiKey's default output changes every hour.
 */
package alerte.pollen.data.utils

import java.security.MessageDigest
import java.util.Date
import java.util.Formatter
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.roundToInt

const val HMAC_SHA256 = "HmacSHA256"
const val HMAC_SHA512 = "HmacSHA512"

fun String.md5() = hashString(this, "MD5")
fun String.sha256() = hashString(this, "SHA-256")
fun String.sha512() = hashString(this, "SHA-512")

private fun hashString(input: String, algorithm: String): String {
    return MessageDigest
            .getInstance(algorithm)
            .digest(input.toByteArray())
            .fold("", { str, byte -> str + "%02x".format(byte) })
}

fun hash(data: String, salt: String, algo: String): String {
    // The salt's bytes serve as the HMAC key.
    val signingKey = SecretKeySpec(salt.toByteArray(), algo)
    val mac = Mac.getInstance(algo)
    mac.init(signingKey)

    val rawHmac = mac.doFinal(data.toByteArray())

    return toHexString(rawHmac);
}

fun toHexString(bytes: ByteArray): String {
    val formatter = Formatter()
    for (b in bytes) {
        formatter.format("%02x", b)
    }
    return formatter.toString()
}

fun createSalt(): String {
    val now: Date = Date()
    val timestampInHours = (now.time / 1000 / 60 / 60).toDouble().roundToInt()
    var salt = ""
    timestampInHours.toString().forEach {
        // Digit d becomes the character with code 64 + d, e.g. '0' becomes '@' and '7' becomes
        // 'G'.
        salt += (it.toString().toInt() + 64).toChar()
    }
    return salt
}

fun createSaltUniqueForInstallation(millisec: Long): String {
    var salt = ""
    millisec.toString().forEach {
        salt += (it.toString().toInt() + 64).toChar()
    }
    return salt
}

fun encodeApiKey(apiKey: String, salt: String = createSalt()): String {
    return hash(apiKey, salt, HMAC_SHA256)
}
