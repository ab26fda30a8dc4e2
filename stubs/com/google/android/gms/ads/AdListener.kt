// Stand-in for com.google.android.gms.ads.AdListener: the closing of an ad, doing nothing unless overridden.
package com.google.android.gms.ads

open class AdListener {
    open fun onAdClosed() {}
}
