/*
 * Answers the splash view's connectivity check by passing the given Context to the remote data
 * source's isOnline, keeping no state of its own.
 */
package edu.garvenex.shoppath.presenters

import android.content.Context

import edu.garvenex.shoppath.auxiliares.RemoteDataSource
import edu.garvenex.shoppath.views.splashscreen.SplashScreenContract

class SplashScreenPresenter constructor(private var viewInterface: SplashScreenContract.ViewInterface, private var remoteDataSource: RemoteDataSource) : SplashScreenContract.PresenterInterface {

    override fun compruebaInternet(context : Context): Boolean {
        return remoteDataSource.isOnline(context)
    }
}
