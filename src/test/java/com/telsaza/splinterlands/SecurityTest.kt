/*
 * Signs sample purchase JSON with a fresh RSA key pair and checks that verifyPurchase accepts only
 * the unchanged data with its signature.
 */
package com.telsaza.splinterlands

import java.io.IOException
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecurityTest {
    @Test
    fun verifiesOnlyDataSignedByTheKeysPrivateHalf() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
        val data = """{"productId":"small","purchaseToken":"token1"}"""
        val signer = Signature.getInstance("SHA1withRSA").apply { initSign(keys.private); update(data.toByteArray()) }
        val signature = Base64.getEncoder().encodeToString(signer.sign())
        val key = Base64.getEncoder().encodeToString(keys.public.encoded)

        assertTrue(Security.verifyPurchase(key, data, signature))
        // Changing one word breaks the signature, which gives false rather than an exception.
        assertFalse(Security.verifyPurchase(key, data.replace("small", "large"), signature))
        // An empty signature is rejected by the emptiness check before any decoding.
        assertFalse(Security.verifyPurchase(key, data, ""))
        assertThrows(IOException::class.java) {
            // A key string that fails Base64 or X.509 decoding throws IOException instead of
            // returning false.
            Security.verifyPurchase("BASE64_ENCODED_PUBLIC_KEY_PLACEHOLDER", data, signature)
        }
    }
}
