// Stand-in for com.google.android.gms.ads.AdRequest: an ad request with no options.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}
