/*
 * Login presenter that keeps the view, the remote source and a CompositeDisposable; its only
 * behaviour is stop, which clears that container, and nothing here adds subscriptions to it.
 */
package edu.garvenex.shoppath.presenters

import edu.garvenex.shoppath.auxiliares.RemoteDataSource
import edu.garvenex.shoppath.views.login.LoginContract

import io.reactivex.disposables.CompositeDisposable

class LoginPresenter(viewInterface: LoginContract.ViewInterface, remoteDataSource: RemoteDataSource) :
    LoginContract.PresenterInterface {
    private var viewInterface: LoginContract.ViewInterface = viewInterface
    private var remoteDataSource = remoteDataSource
    private val compositeDisposable = CompositeDisposable()

    override fun stop() {
        compositeDisposable.clear()
    }
}
