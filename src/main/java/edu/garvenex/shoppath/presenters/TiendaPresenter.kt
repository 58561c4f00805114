/*
 * Drives a single shop screen: it reads one shop, checks whether a shop name or route already
 * exists, saves shop and route records, and uploads a shop image. Each public entry point copies
 * its arguments into the presenter's fields and starts an RxJava chain. The chain uses a private
 * observable and observer pair, subscribes on the io scheduler, delivers on the main thread, and
 * is added to one CompositeDisposable. Observers read those shared fields only when they fire, so
 * the values set by the most recent entry call are the ones a pending step uses. The usual save
 * path is buscar first. If the name is free, it calls grabarTienda directly when editing, or
 * NuevoIdtienda, which fetches a new id and then calls grabarTienda.
 */
package edu.garvenex.shoppath.presenters

import android.net.Uri
import android.text.TextUtils
import android.widget.ImageView

import com.google.firebase.database.DataSnapshot

import edu.garvenex.shoppath.R
import edu.garvenex.shoppath.auxiliares.MyApplication
import edu.garvenex.shoppath.auxiliares.RemoteDataSource
import edu.garvenex.shoppath.auxiliares.Utilidades
import edu.garvenex.shoppath.models.TiendaItem
import edu.garvenex.shoppath.views.tiendas.tienda.TiendaContract

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import java.util.Locale

class TiendaPresenter(
    private var viewInterface: TiendaContract.ViewInterface,
    private var remoteDataSource: RemoteDataSource
) : TiendaContract.PresenterInterface {
    /**
     * Holds every subscription this presenter starts, across all entry points.
     */
    private val compositeDisposable = CompositeDisposable()

    // VARIABLES
    private lateinit var imgv: ImageView
    /**
     * Current shop id. It is set by every public entry point except grabarRuta and NuevoIdtienda,
     * and it is read by the read, save and route observables.
     */
    private var id_tienda: String = ""
    private var nom: String = ""
    private var imgn: String = ""
    private var edt: String? = ""
    private var ubicacion: String = ""
    /**
     * Route key. buscar builds it from the shop id plus the current user, and grabarRuta later
     * replaces it with its argument.
     */
    private var id_ruta: String = ""
    private var orden: String = ""

    /**
     * In the buscar observer, this chooses between saving under the existing id and requesting a
     * new one.
     */
    private var edita: Boolean = false
    /**
     * "Tiendas" selects the shop-name check; any other value selects the route check.
     */
    private var esTiendaORuta: String = ""
    private var campoABuscar: String = ""
    private var texto: String = ""

    // OBSERVADORES

    // GET
    private fun getTiendaObservable(): Observable<DataSnapshot> {
        // Queries "Tiendas" for entries whose "id" equals id_tienda, so leerTienda must set
        // id_tienda before subscribing.
        return remoteDataSource.BusquedaSimple("Tiendas", id_tienda, "id")
    }

    private fun getTiendaObserver(): DisposableObserver<DataSnapshot> {
        return object : DisposableObserver<DataSnapshot>() {
            override fun onNext(datos: DataSnapshot) {
                // Each matching child is shown in turn, and the success message repeats for each
                // one. With several matches the view ends on the last child; with none, nothing is
                // shown.
                for (tienda in datos.children) {
                    val objetoTienda: TiendaItem? = tienda.getValue(TiendaItem::class.java)
                    viewInterface.displayTienda(objetoTienda!!)
                    viewInterface.displayMsg(R.string.leido_ok, "")
                }
            }

            override fun onError(e: Throwable) {
                viewInterface.displayMsg(R.string.leido_ko, "")
            }

            override fun onComplete() {
            }
        }

    }

    override fun leerTienda(id: String) {
        id_tienda = id

        val disposable = getTiendaObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(getTiendaObserver())
        compositeDisposable.add(disposable)
    }

    // GRABAR DATOS TIENDA
    private fun getGrabarTiendaRemoteObservable(): Observable<Boolean> {
        // Sends the current field values; nom already carries the capitalization applied in
        // grabarTienda.
        return remoteDataSource.grabarTienda(id_tienda, nom, imgn, edt)
    }

    private fun getGrabarTiendaRemoteObserver(): DisposableObserver<Boolean> {
        return object : DisposableObserver<Boolean>() {
            override fun onNext (t: Boolean) {
                viewInterface.displayMsg(R.string.grabado_ok, "")
            }

            override fun onError (e: Throwable) {
                viewInterface.displayMsg(R.string.grabado_ko, "")
            }

            override fun onComplete() {
            }
        }
    }

    /**
     * Capitalizes only the first character, so "la plaza" becomes "La plaza". An empty or
     * null-equivalent name shows a required-field error instead of saving. With a non-empty name,
     * volver is called right after subscribing, before the save result arrives.
     */
    override fun grabarTienda(id: String, nombre: String, imagen: String, editores: String?) {
        id_tienda = id
        nom = nombre.capitalize(Locale.ROOT)
        imgn = imagen
        edt = editores

        if (!TextUtils.isEmpty(nom)) {
            val disposable = getGrabarTiendaRemoteObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(getGrabarTiendaRemoteObserver())
            compositeDisposable.add(disposable)
            viewInterface.volver()
        } else {
            viewInterface.displayError(R.string.error_field_required)
            viewInterface.displayMsg(R.string.faltan_datos, "")
        }
    }

    // COMPROBAR SI EXISTE TIENDA O RUTA
    private fun getBuscarRemoteObservable(): Observable<Boolean> {
        // Asks whether an entry in table esTiendaORuta has field campoABuscar equal to texto.
        return remoteDataSource.existeSiNo(esTiendaORuta, texto, campoABuscar)
    }

    private fun getBuscarRemoteObserver(): DisposableObserver<Boolean> {
        return object : DisposableObserver<Boolean>() {
            /**
             * For "Tiendas" a free name is saved; for "Rutas" the shop's category order opens.
             */
            override fun onNext(existe: Boolean) {
                if (esTiendaORuta == "Tiendas") {
                    if (existe) {
                        viewInterface.displayError(R.string.tienda_existe)
                    } else {
                        // Either branch re-enters grabarTienda with the already-capitalized nom.
                        // Capitalizing it again leaves it unchanged.
                        if (edita) {
                            grabarTienda(id_tienda, nom, imgn, edt)
                        } else {
                            NuevoIdtienda()
                        }
                    }
                } else viewInterface.abrirOrdenCategorias()
            }

            override fun onError(e: Throwable) {
                viewInterface.displayMsg(R.string.grabado_ko, "")
            }

            override fun onComplete() {
            }
        }
    }

    /**
     * Fills every field the later save or route step needs, then runs the existence check. For
     * shops, the lookup is by capitalized name in "nombre". Otherwise it looks up id_ruta in "id";
     * for example, id "t7" and user "u3" give "t7u3".
     */
    override fun buscar(id: String, nombre: String, imagen: String, editores: String?, tiendaRuta: String, editn: Boolean
    ) {
        id_tienda = id
        id_ruta = id + MyApplication.usuarioActual
        nom = nombre.capitalize(Locale.ROOT)
        imgn = imagen
        edt = editores
        edita = editn
        esTiendaORuta = tiendaRuta

        if (tiendaRuta == "Tiendas") {
            campoABuscar = "nombre"
            texto = nom
        } else {
            campoABuscar = "id"
            texto = id_ruta
        }

        val disposable = getBuscarRemoteObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(getBuscarRemoteObserver())
        compositeDisposable.add(disposable)
    }

    // NUEVO ID RUTA
    private fun getNuevoIdRemoteObservable(): Observable<String> {
        return remoteDataSource.nuevoId("Rutas")
    }

    private fun getNuevoIdRemoteObserver(): DisposableObserver<String> {
        return object : DisposableObserver<String>() {
            override fun onNext(Id_nuevo: String) {
                // The new id replaces the id_ruta that buscar derived and becomes the key of the
                // saved route.
                grabarRuta(Id_nuevo)
            }

            override fun onError(e: Throwable) {
                viewInterface.displayMsg(R.string.grabado_ko, "")
            }

            override fun onComplete() {
            }
        }

    }

    /**
     * Sets id_tienda so the route saved after the new id arrives points at this shop.
     */
    override fun grabarNuevoIdRuta(id: String) {
        id_tienda = id

        val disposable = getNuevoIdRemoteObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(getNuevoIdRemoteObserver())
        compositeDisposable.add(disposable)
    }

    // SUBIR DATOS RUTA
    private fun getGrabarRutaRemoteObservable(): Observable<Boolean> {
        // Writes the route under id_ruta, linking the current user to id_tienda.
        return remoteDataSource.grabarRuta(id_ruta, MyApplication.usuarioActual, id_tienda, orden)
    }

    private fun getGrabarRutaRemoteObserver(): DisposableObserver<Boolean> {
        return object : DisposableObserver<Boolean>() {
            override fun onNext (t: Boolean) {
                viewInterface.displayMsg(R.string.grabado_ok, "")
            }

            override fun onError (e: Throwable) {
                viewInterface.displayMsg(R.string.grabado_ko, "")
            }

            override fun onComplete() {
            }
        }
    }

    override fun grabarRuta(id: String) {
        id_ruta = id

        val disposable = getGrabarRutaRemoteObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(getGrabarRutaRemoteObserver())
        compositeDisposable.add(disposable)
    }

    // SUBIR IMAGEN TIENDA
    private fun getImagenRemoteObservable(): Observable<Uri> {
        // Uploads the picture from imgv to ubicacion. imgv is lateinit, so setRemoteImage assigns
        // it before this runs.
        return Utilidades.subirImagenFirebase(ubicacion, imgv)
    }

    private fun getImagenRemoteObserver(): DisposableObserver<Uri> {
        return object : DisposableObserver<Uri>() {
            override fun onNext(t: Uri) {
                viewInterface.displayMsg(R.string.img_subida_ok, "")
                // Hands the returned Uri to the view after confirming the upload.
                viewInterface.asignaImagen(t)
            }

            override fun onError(e: Throwable) {
                // The detail text is the exception message, or the literal "null" when the message
                // is absent.
                viewInterface.displayMsg(R.string.error, e.message.toString())
            }

            override fun onComplete() {
            }
        }
    }

    override fun setRemoteImage(id: String, nombre: String, ubi: String, edi: String, img: ImageView
    ) {
        // Only ubicacion and imgv feed the upload; nom, id_tienda and edt are just stored in the
        // shared fields.
        imgv = img
        ubicacion = ubi
        nom = nombre
        id_tienda = id
        edt = edi

        val disposable = getImagenRemoteObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(getImagenRemoteObserver())
        compositeDisposable.add(disposable)
    }

    // NUEVO ID
    private fun getNuevoIdTiendaRemoteObservable(): Observable<String> {
        return remoteDataSource.nuevoId("Tiendas")
    }

    private fun getNuevoIdTiendaRemoteObserver(): DisposableObserver<String> {
        return object : DisposableObserver<String>() {
            override fun onNext(id_nuevo: String) {
                // Saves with nom, imgn and edt as they were left by the preceding buscar call.
                grabarTienda(id_nuevo, nom, imgn, edt)
            }

            override fun onError(e: Throwable) {
                viewInterface.displayMsg(R.string.grabado_ko, "")
            }

            override fun onComplete() {
            }
        }
    }

    /**
     * Relies on fields set by an earlier buscar, since it takes no arguments of its own.
     */
    override fun NuevoIdtienda() {
        val disposable = getNuevoIdTiendaRemoteObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(getNuevoIdTiendaRemoteObserver())
        compositeDisposable.add(disposable)
    }

}
