/*
 * Encrypts and decrypts text for the Tf server with AES/CBC under a fixed key and IV, and makes
 * MD5 hex digests. Every call builds its own Cipher through cipher(), so no cipher state is kept
 * between calls.
 */
package com.belsavia.chutapp.misc

import android.util.Base64
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

// Tfサーバーとの暗号化 (AES/CBC/PKCS5Padding, Base64 without line breaks, so it fits in ?param=)
private fun cipher(mode: Int): Cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
    // The key's UTF-8 bytes must be 16, 24 or 32 long and the IV's 16, or init throws and so does
    // every encrypt and decrypt.
    init(mode,
        SecretKeySpec(UtilityObj.ENCRYPT_KEY.toByteArray(Charsets.UTF_8), "AES"),
        IvParameterSpec(UtilityObj.ENCRYPT_IV.toByteArray(Charsets.UTF_8)))
}

fun encrypt(text: String): String =
    Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)

/**
 * DEFAULT decoding also reads encrypt's NO_WRAP output; a wrong key or broken padding makes
 * doFinal throw.
 */
fun decrypt(text: String): String =
    String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.DEFAULT)), Charsets.UTF_8)

// CrossPointの署名 (lower-case hex)
fun md5(text: String): String =
    MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
