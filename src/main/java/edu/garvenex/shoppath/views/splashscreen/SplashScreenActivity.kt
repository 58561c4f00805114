/*
 * Start screen that asks its presenter, built on RemoteDataSource, whether the device is online.
 * If it is, the screen opens LoginActivity and finishes itself; otherwise it shows a long toast
 * and stays where it is.
 */
package edu.garvenex.shoppath.views.splashscreen

import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import edu.garvenex.shoppath.R
import edu.garvenex.shoppath.auxiliares.RemoteDataSource
import edu.garvenex.shoppath.presenters.SplashScreenPresenter
import edu.garvenex.shoppath.views.login.LoginActivity

class SplashScreenActivity : AppCompatActivity(), SplashScreenContract.ViewInterface {

    private lateinit var splashScreenPresenter: SplashScreenContract.PresenterInterface

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        splashScreenPresenter = SplashScreenPresenter(this, RemoteDataSource())

        // Con conexión pasamos al login; sin ella se avisa
        if (splashScreenPresenter.compruebaInternet(this)) {
            startActivity(Intent(this, LoginActivity::class.java))
            // Finishing removes the splash from the back stack, so Back from login does not come
            // here again.
            finish()
        } else {
            Toast.makeText(this, getString(R.string.sin_conexion), Toast.LENGTH_LONG).show()
        }
    }
}
