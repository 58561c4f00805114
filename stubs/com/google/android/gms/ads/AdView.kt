// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which no registry here serves:
// a banner view that shows nothing and reaches no ad network; loading tells the listener it loaded.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View

/** The banner. loadAd answers onAdLoaded on the main looper, to the listener set by then. */
class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    var adListener: AdListener? = null

    @Suppress("UNUSED_PARAMETER")
    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post { adListener?.onAdLoaded() }
    }
}

/**
 * The request carries nothing here; the library's AdRequest.Builder also takes keywords and other
 * targeting before build.
 */
class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}

/** What an ad tells; every callback does nothing unless overridden. */
open class AdListener {
    open fun onAdClosed() {}
    open fun onAdClicked() {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
    open fun onAdLeftApplication() {}
    open fun onAdLoaded() {}
    open fun onAdOpened() {}
}

/** Why an ad did not load. The stand-in never fails to load one. */
class LoadAdError internal constructor()
