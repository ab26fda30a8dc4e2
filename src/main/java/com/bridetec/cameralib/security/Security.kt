package com.bridetec.cameralib.security

import android.util.Base64
import android.util.Log
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Checks that purchase data was signed with the private key that belongs to the app's public key.
 */
object Security {

    private const val TAG = "Security"

    /**
     * base64PublicKey is an X.509 RSA public key and signature a SHA1withRSA signature of
     * signedData, both Base64. Any missing, malformed or mismatching part gives false.
     */
    fun verifyPurchase(base64PublicKey: String, signedData: String, signature: String): Boolean {
        if (base64PublicKey.isEmpty() || signedData.isEmpty() || signature.isEmpty()) {
            Log.e(TAG, "Purchase verification failed: missing data")
            return false
        }
        return try {
            val key = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)))
            val verifier = Signature.getInstance("SHA1withRSA")
            verifier.initVerify(key)
            verifier.update(signedData.toByteArray())
            verifier.verify(Base64.decode(signature, Base64.DEFAULT)).also {
                if (!it) Log.e(TAG, "Purchase verification failed: signature does not match")
            }
        } catch (e: Exception) {
            // A key or signature that is not Base64, not a key or not a signature ends up here.
            Log.e(TAG, "Purchase verification failed: ${e.message}")
            false
        }
    }
}
