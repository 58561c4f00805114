/*
 * Loads, saves and uploads a photo for the current user through RemoteDataSource and Utilidades,
 * and reports each result to the view. Each public method first writes the shared fields
 * idUsuario, nom, eml, imgn and imgv, then builds an observable whose factory reads those fields
 * at that moment. So the assignments must come before the subscription. Each call runs on the io
 * scheduler, delivers its callbacks on the main thread, and adds its subscription to
 * compositeDisposable. A successful image upload chains into setUsuario and then getUsuario, so
 * one setRemoteImage call leads to three remote operations.
 */
package edu.garvenex.shoppath.presenters

import android.net.Uri
import android.widget.ImageView

import com.google.firebase.database.DataSnapshot

import edu.garvenex.shoppath.R
import edu.garvenex.shoppath.auxiliares.MyApplication
import edu.garvenex.shoppath.auxiliares.RemoteDataSource
import edu.garvenex.shoppath.auxiliares.Utilidades
import edu.garvenex.shoppath.models.UsuarioItem
import edu.garvenex.shoppath.views.usuario.UsuarioContract

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

//Usuario
class UsuarioPresenter(
    private var viewInterface: UsuarioContract.ViewInterface,
    private val remoteDataSource: RemoteDataSource
) : UsuarioContract.PresenterInterface {
    private val compositeDisposable = CompositeDisposable()
    private var idUsuario = ""
    private var nom = ""
    private var eml = ""
    private var imgn = ""
    private lateinit var imgv: ImageView

    /**
     * Uses whatever idUsuario holds when called. After an upload, getUsuario(eml) has set it to
     * the full email, dots included.
     */
    private fun getUsuarioRemoteObservable(): Observable<DataSnapshot> {
        return remoteDataSource.BusquedaSimple("Usuarios", idUsuario, "email")
    }

    private fun getUsuarioRemoteObserver(): DisposableObserver<DataSnapshot>{
        return object : DisposableObserver<DataSnapshot>(){
            override fun onNext(datos: DataSnapshot) {
                datos.run {
                    // Each child of the snapshot is mapped to UsuarioItem and shown separately.
                    // Children that map to null are skipped. With zero children nothing is
                    // displayed and no message appears.
                    children.forEach {
                        val usuario = it.getValue(UsuarioItem::class.java)
                        usuario?.let{m ->
                            viewInterface.displayUsuario(m)
                        }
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

    override fun getUsuario(id: String) {
        // Must be assigned before the observable is built, because getUsuarioRemoteObservable
        // reads the field rather than taking a parameter.
        this.idUsuario = id

        // subscribeOn moves the remote call off the UI thread, and observeOn brings the callbacks
        // back to it so the view can be touched safely.
        getUsuarioRemoteObservable().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(getUsuarioRemoteObserver())
            .let{
                compositeDisposable.add(it)
            }
    }

    /**
     * Sends all four fields as they stand at call time, so setUsuario fills every one of them
     * first.
     */
    private fun getSetUsuarioRemoteObservable(): Observable<Boolean> {
        return remoteDataSource.grabarUsuario(idUsuario, nom, eml, imgn)
    }

    private fun getSetUsuarioRemoteObserver(): DisposableObserver<Boolean>{
        return object : DisposableObserver<Boolean>(){
            /**
             * Shows the success message for any emitted value. The Boolean itself is not checked.
             */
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

    override fun setUsuario(nombre: String, imagen: String) {
        idUsuario = MyApplication.usuarioActual.replace(".", "")
        nom = nombre
        // Keeps the unmodified address, which getUsuario later receives after an upload.
        eml = MyApplication.usuarioActual
        imgn = imagen

        getSetUsuarioRemoteObservable().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(getSetUsuarioRemoteObserver())
            .let{
                compositeDisposable.add(it)
            }
    }

    private fun getImagenRemoteObservable(): Observable<Uri> {
        // imgv is lateinit and is assigned only in setRemoteImage. Reaching this path any other
        // way throws UninitializedPropertyAccessException.
        return Utilidades.subirImagenFirebase(imgn, imgv)
    }

    private fun getImagenRemoteObserver(): DisposableObserver<Uri>{
        return object : DisposableObserver<Uri>(){
            override fun onNext(t: Uri) {
                viewInterface.displayMsg(R.string.img_subida_ok)
                // This saves the user with the uploaded image's Uri. setUsuario recomputes
                // idUsuario from MyApplication.usuarioActual, replacing the id given to
                // setRemoteImage. The user is then read back, so the screen's photo is the one saved.
                setUsuario(nom, t.toString())
                getUsuario(eml)
            }

            override fun onError(e: Throwable) {
                viewInterface.displayMsg(R.string.error)
            }

            override fun onComplete() {
            }
        }
    }

    override fun setRemoteImage(id: String, nombre: String, ubi: String, img: ImageView) {
        // Assigned before the upload starts, so the lateinit field is initialised when
        // getImagenRemoteObservable reads it.
        this.imgv = img
        // At this point imgn is the local location passed in. setUsuario replaces it with the
        // uploaded Uri string once the upload succeeds.
        this.imgn = ubi
        this.nom = nombre
        this.idUsuario = id.replace(".", "")

        getImagenRemoteObservable().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(getImagenRemoteObserver())
            .let{
                compositeDisposable.add(it)
            }
    }
}
