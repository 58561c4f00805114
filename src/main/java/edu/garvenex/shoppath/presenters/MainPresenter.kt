/*
 * Presenter for the main screen that saves the signed-in user's record and reads it back for
 * display. setUsuario stores the user's fields and then starts a grabarUsuario call, and
 * getUsuario stores an id and starts a search in Usuarios. Both calls run on the io scheduler,
 * report on the Android main thread, and add their subscriptions to one CompositeDisposable. The
 * fields hold the request data, which the observable factories read when each chain is built.
 */
package edu.garvenex.shoppath.presenters

import com.google.firebase.database.DataSnapshot

import edu.garvenex.shoppath.R
import edu.garvenex.shoppath.auxiliares.RemoteDataSource
import edu.garvenex.shoppath.models.UsuarioItem
import edu.garvenex.shoppath.views.main.MainContract

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

class MainPresenter(viewInterface: MainContract.ViewInterface, remoteDataSource: RemoteDataSource) :
    MainContract.PresenterInterface {

    private var viewInterface: MainContract.ViewInterface = viewInterface
    private var remoteDataSource = remoteDataSource
    private var idUsuario = ""
    private var nom = ""
    private var eml = ""
    /**
     * Nullable because setUsuario accepts a null image and passes it unchanged to grabarUsuario.
     */
    private var imgn: String? = ""
    private val compositeDisposable = CompositeDisposable()

    private fun getSetUsuarioRemoteObservable(): Observable<Boolean> {
        return remoteDataSource.grabarUsuario(idUsuario,nom,eml,imgn)
    }

    private fun getSetUsuarioRemoteObserver(): DisposableObserver<Boolean> {
        return object : DisposableObserver<Boolean>() {
            override fun onNext(t: Boolean) {
                viewInterface.displayMsg(R.string.grabado_ok)
            }

            override fun onError(e: Throwable) {
                viewInterface.displayMsg(R.string.grabado_ko)
            }

            override fun onComplete() {
            }
        }
    }

    override fun setUsuario(email: String, nombre: String, imagen: String?) {
        // The user id is the e-mail address without its dots
        idUsuario = email.replace(".", "")
        nom = nombre
        eml = email
        imgn = imagen

        val observer = getSetUsuarioRemoteObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(getSetUsuarioRemoteObserver())

        compositeDisposable.add(observer)

    }

    private fun getUsuarioRemoteObservable(): Observable<DataSnapshot> {
        // Searches Usuarios on the email field, matching it against idUsuario, the value that
        // getUsuario stored.
        return remoteDataSource.BusquedaSimple("Usuarios",idUsuario,"email")
    }

    private fun getUsuarioRemoteObserver(): DisposableObserver<DataSnapshot> {
        return object : DisposableObserver<DataSnapshot>() {
            override fun onNext(datos: DataSnapshot) {
                // Each child that maps to a UsuarioItem is shown in turn and null results are
                // skipped, so an empty snapshot leaves the view unchanged.
                for (data in datos.children) {
                    val usuario = data.getValue(UsuarioItem::class.java)
                    if (usuario != null) {
                        viewInterface.displayUsuario(usuario)
                    }
                }
            }

            override fun onError(e: Throwable) {
                viewInterface.displayMsg(R.string.leido_ko)
            }

            override fun onComplete() {
            }
        }
    }

    override fun getUsuario(id:String) {
        // Set before the chain is built, because getUsuarioRemoteObservable reads idUsuario.
        idUsuario = id

        val observer = getUsuarioRemoteObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(getUsuarioRemoteObserver())

        compositeDisposable.add(observer)
    }
}
