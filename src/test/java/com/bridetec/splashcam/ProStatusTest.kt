/*
 * Checks that a purchase never turns the pro status on in this build and that
 * Security.verifyPurchase accepts only a signature matching both key and data. A real RSA key pair
 * signs a purchase JSON. The test then checks one accepted case and several rejected ones.
 */
package com.bridetec.splashcam

import android.util.Base64
import android.view.View
import com.android.billingclient.api.Purchase
import com.bridetec.cameralib.security.Security
import com.bridetec.splashcam.billing.BillingManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.security.KeyPairGenerator
import java.security.Signature

/** The pro status: the purchase check that keeps the app unpaid. */
@RunWith(RobolectricTestRunner::class)
class ProStatusTest {

    @Test
    fun staysUnpaidAndOnlyMatchingSignaturesPass() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.goProButton).visibility)
        // The cached flag starts false, and it must still read false after a purchase is handled.
        assertEquals(false, BillingManager.cachedRemoveWaterMark)

        // A fresh 1024-bit RSA pair lets the test make signatures that truly match.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
        val json = """{"productId":"remove_watermark","orderId":"GPA.1","purchaseToken":"t","purchaseState":0,"acknowledged":false}"""
        // SHA1withRSA over the JSON's bytes; verifyPurchase takes the signature and the
        // X.509-encoded public key as base64 strings.
        val signer = Signature.getInstance("SHA1withRSA").apply { initSign(keys.private); update(json.toByteArray()) }
        val signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP)
        val key = Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP)
        // The app's key is a placeholder, so even a well signed purchase leaves the user unpaid.
        runBlocking { BillingManager(activity).handlePurchase(Purchase(json, signature)) }
        assertEquals(false, BillingManager.cachedRemoveWaterMark)

        // With the matching key and untouched JSON the check passes.
        assertTrue(Security.verifyPurchase(key, json, signature))
        // Changing one character of the signed data must fail the same signature.
        assertFalse(Security.verifyPurchase(key, json.replace("GPA.1", "GPA.2"), signature))
        // An unrelated base64 string, an empty signature, and a key string that is no encoded key
        // each fail.
        assertFalse(Security.verifyPurchase(key, json, "bm90IGEgc2lnbmF0dXJl"))
        assertFalse(Security.verifyPurchase(key, json, ""))
        assertFalse(Security.verifyPurchase("YOUR_PLAY_LICENSE_KEY", json, signature))
    }
}
