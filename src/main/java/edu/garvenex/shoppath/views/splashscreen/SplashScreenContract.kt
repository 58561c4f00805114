/*
 * Start screen contract: the view needs nothing, and the presenter answers whether the device is
 * online.
 */
package edu.garvenex.shoppath.views.splashscreen

import android.content.Context

/**
 * Clase contenedora de las interfaces View y Presenter
 */
class SplashScreenContract {
    interface ViewInterface {
    }

    interface PresenterInterface {
        fun compruebaInternet(context: Context): Boolean
    }
}
