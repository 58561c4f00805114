/*
 * Declares a presenter contract with only stop and an empty view contract.
 */
package edu.garvenex.shoppath.views.login

class LoginContract {
    interface PresenterInterface {
        fun stop()
    }
    interface ViewInterface {
    }
}
