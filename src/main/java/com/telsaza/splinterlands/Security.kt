/*
 * Decodes a Base64 X.509 key into an RSA public key and checks that signature is a valid
 * SHA1withRSA signature over signedData. Empty inputs return false before any decoding. A key that
 * fails Base64 or X.509 parsing is rethrown as IOException. A signature that fails to decode or
 * verify returns false.
 */
package com.telsaza.splinterlands

import android.text.TextUtils
import android.util.Base64
import android.util.Log
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Checks Google Play's purchase signatures: signedData must carry a SHA1withRSA signature made with
 * the private half of the app's Base64-encoded X.509 public key.
 */
object Security {
    private const val LOG_TAG = "Security"

    /**
     * @throws IOException when the key cannot be decoded
     */
    @Throws(IOException::class)
    fun verifyPurchase(base64PublicKey: String, signedData: String, signature: String): Boolean {
        // Any zero-length argument is rejected here, so the decoders and the verifier never see
        // empty input.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.i(LOG_TAG, "verifyPurchase: missing key, data or signature")
            return false
        }
        // Key faults throw while signature faults below return false, so a caller can tell a
        // broken key from a failed check.
        val publicKey = try {
            KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)))
        } catch (e: IllegalArgumentException) {
            throw IOException("Invalid key: $e")
        } catch (e: GeneralSecurityException) {
            throw IOException("Invalid key: $e")
        }
        return try {
            val verifier = Signature.getInstance("SHA1withRSA")
            verifier.initVerify(publicKey)
            // toByteArray encodes as UTF-8, so the signature must cover the UTF-8 bytes of
            // signedData.
            verifier.update(signedData.toByteArray())
            verifier.verify(Base64.decode(signature, Base64.DEFAULT))
        } catch (e: IllegalArgumentException) {
            false
        } catch (e: GeneralSecurityException) {
            false
        }
    }
}
