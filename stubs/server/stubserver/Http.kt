// Stand-in: part of the replacement server for the three back ends (Tf, CrossPoint, AWC), which can't be had.
// Small helpers shared by the handlers: query parsing, replies, the Tf cipher, md5, dates and images.
package stubserver

import com.sun.net.httpserver.HttpExchange
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO

/**
 * The Tf cipher: AES/CBC/PKCS5Padding, key and IV are the UTF-8 bytes of the app's
 * UtilityObj.ENCRYPT_KEY and ENCRYPT_IV, text is standard Base64 with no line breaks.
 */
object TfCrypto {
    const val ENCRYPT_KEY = "YOUR_32_CHAR_ENCRYPTION_KEY_HERE"
    const val ENCRYPT_IV = "YOUR_IV_16_CHARS"

    private fun cipher(mode: Int): Cipher {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(
            mode,
            SecretKeySpec(ENCRYPT_KEY.toByteArray(Charsets.UTF_8), "AES"),
            IvParameterSpec(ENCRYPT_IV.toByteArray(Charsets.UTF_8))
        )
        return cipher
    }

    fun encrypt(text: String): String =
        Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.toByteArray(Charsets.UTF_8)))

    /**
     * Null when the text is not Base64 of a valid ciphertext. Whitespace is dropped first and a
     * space read back from an unencoded '+' is put back.
     */
    fun decrypt(text: String): String? {
        return try {
            val clean = text.replace(" ", "+").replace("\n", "").replace("\r", "").replace("\t", "")
            String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(clean)), Charsets.UTF_8)
        } catch (e: Exception) {
            null
        }
    }
}

/** Lower-case hex md5 of the UTF-8 bytes. */
fun md5(text: String): String =
    MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
        .joinToString("") { String.format("%02x", it.toInt() and 0xff) }

/** The query's name/value pairs in sending order, both URL-decoded. */
internal fun queryPairs(exchange: HttpExchange): List<Pair<String, String>> {
    val raw = exchange.requestURI.rawQuery ?: return emptyList()
    return raw.split("&").filter { it.isNotEmpty() }.map {
        val name = it.substringBefore("=")
        val value = if (it.contains("=")) it.substringAfter("=") else ""
        URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }
}

internal fun send(exchange: HttpExchange, status: Int, contentType: String, body: ByteArray) {
    exchange.responseHeaders.set("Content-Type", contentType)
    exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
}

internal fun sendText(exchange: HttpExchange, status: Int, contentType: String, body: String) =
    send(exchange, status, "$contentType; charset=UTF-8", body.toByteArray(Charsets.UTF_8))

/** Runs the handler's work and turns an unexpected failure into a 500, so the caller sees it. */
internal fun serve(exchange: HttpExchange, work: () -> Unit) {
    try {
        work()
    } catch (e: Exception) {
        e.printStackTrace()
        try {
            sendText(exchange, 500, "text/plain", "stub server error: $e")
        } catch (ignored: Exception) {
        }
    } finally {
        exchange.close()
    }
}

/** Tf dates, e.g. "2024-04-01 10:00:00". Strings in this form compare in time order. */
internal fun tfNow(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())

/**
 * A small plain picture for /img/<name>.png, so that image URLs in the seed stay on loopback.
 * Its colour follows the name.
 */
internal fun pictureFor(name: String): ByteArray {
    val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
    val rgb = (name.hashCode() and 0x7f7f7f) or 0x404040
    for (x in 0 until 64) for (y in 0 until 64) image.setRGB(x, y, rgb)
    val out = ByteArrayOutputStream()
    ImageIO.write(image, "png", out)
    return out.toByteArray()
}
