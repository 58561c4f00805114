/*
 * Presenter for a single list screen: it reads one list record, reads the stores for a spinner,
 * and saves the list after a name check. Each remote call is an RxJava observable from
 * RemoteDataSource that runs on the io scheduler and reports on the Android main thread, and its
 * observer goes into one CompositeDisposable. Saving starts at buscarLista, which then calls
 * grabarLista with the given id when editing, or NuevoIdLista, whose new id is passed on to
 * grabarLista. The private fields carry the list data between these asynchronous steps, so each
 * step reads what an earlier call stored.
 */
package edu.garvenex.shoppath.presenters

import android.text.TextUtils

import com.google.firebase.database.DataSnapshot

import edu.garvenex.shoppath.R
import edu.garvenex.shoppath.auxiliares.RemoteDataSource
import edu.garvenex.shoppath.models.ListaItem
import edu.garvenex.shoppath.models.TiendaItem
import edu.garvenex.shoppath.views.listas.lista.ListaContract

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import java.util.Locale

class ListaPresenter(viewInterface: ListaContract.ViewInterface, remoteDataSource: RemoteDataSource) :
    ListaContract.PresenterInterface {
    private var viewInterface: ListaContract.ViewInterface = viewInterface
    private var remoteDataSource = remoteDataSource
    private val compositeDisposable = CompositeDisposable()

    /**
     * The request methods store their arguments in these fields, and the observers read them later
     * on the main thread. A new call made before an earlier chain finishes replaces the values
     * that the earlier chain will use.
     */
    private var id_lista = ""
    private var nom = ""
    private var edt = ""
    /**
     * Only buscarLista sets this; once the name check passes it decides between keeping id_lista
     * and asking for a new id.
     */
    private var edita = false
    private var tien = ""
    private var imgn = ""

    /**
     * Matches the Listas records on the id field, using the id_lista value read when leerLista
     * builds the chain.
     */
    private fun getListaObservable(): Observable<DataSnapshot> {
        return remoteDataSource.BusquedaSimple("Listas", id_lista, "id")
    }

    private fun getListaObserver(): DisposableObserver<DataSnapshot> {
        return object : DisposableObserver<DataSnapshot>() {
            override fun onNext(datos: DataSnapshot) {
                // For each matching record the view shows it, the store list is requested again
                // and a success message appears, while an empty snapshot shows nothing. The !!
                // throws if getValue returns null.
                for (data in datos.children) {
                    val item: ListaItem = data.getValue(ListaItem::class.java)!!
                    viewInterface.displayLista(item)
                    leerTiendasList()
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

    override fun leerLista(id:String) {
        // The id must be stored first, because getListaObservable reads id_lista when the next
        // line calls it.
        id_lista=id
        val observer = getListaObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(getListaObserver())

        compositeDisposable.add(observer)
    }

    private fun getGrabarListaRemoteObservable(): Observable<Boolean> {
        return remoteDataSource.grabarLista(id_lista,nom,edt,tien,imgn)
    }

    private fun getGrabarListaRemoteObserver(): DisposableObserver<Boolean> {
        return object : DisposableObserver<Boolean>() {
            override fun onNext(t: Boolean) {
                viewInterface.displayMsg(R.string.grabado_ok, "")
            }

            override fun onError(e: Throwable) {
                viewInterface.displayMsg(R.string.grabado_ko, "")
            }

            override fun onComplete() {
            }
        }
    }

    /**
     * The only check here is that the name is not empty; the check that the name is not already
     * taken is done in buscarLista.
     */
    override fun grabarLista(
        id: String,
        nombre: String,
        editores: String,
        tienda: String,
        imagen: String
    ) {
        id_lista=id
        // capitalize uppercases only the first character, so "pan integral" becomes "Pan
        // integral". Running it again on a name that buscarLista already capitalized leaves the
        // name unchanged.
        nom=nombre.capitalize(Locale.ROOT)
        edt=editores
        tien=tienda
        imgn=imagen
        // An empty name never reaches the remote store, even when it comes through buscarLista;
        // instead the view marks the field and shows a missing-data message.
        if (!TextUtils.isEmpty(nom)) {
            val observer = getGrabarListaRemoteObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(getGrabarListaRemoteObserver())

            compositeDisposable.add(observer)

        } else {
            viewInterface.displayError(R.string.error_field_required)
            viewInterface.displayMsg(R.string.faltan_datos, "")
        }

    }

    private fun getBuscarListaRemoteObservable(): Observable<Boolean> {
        // Asks whether any Listas record has a nombre equal to the capitalized name stored in nom.
        return remoteDataSource.existeSiNo("Listas",nom,"nombre")
    }

    private fun getBuscarListaRemoteObserver(): DisposableObserver<Boolean> {
        return object : DisposableObserver<Boolean>() {
            override fun onNext(existe: Boolean) {
                // A name that already exists stops the save with an error. Otherwise an edit keeps
                // its id, and a new list first gets an id from NuevoIdLista.
                if (existe) {
                    viewInterface.displayError(R.string.lista_existe)
                }
                else {
                    if (edita) {
                        grabarLista(id_lista, nom,edt,tien,imgn)
                    }
                    else {
                        NuevoIdLista()
                    }
                }
            }

            override fun onError(e: Throwable) {
                viewInterface.displayMsg(R.string.grabado_ko, "")
            }

            override fun onComplete() {
            }
        }
    }

    override fun buscarLista(id:String, nombre: String, editores: String, tienda: String,path:String,texto:String,editando:Boolean,imagen:String) {
        // The arguments are stored before the check because the observer passes them on later,
        // either to grabarLista or, through NuevoIdLista, to the new-id observer.
        id_lista=id
        nom=nombre.capitalize(Locale.ROOT)
        edt=editores
        tien=tienda
        edita=editando
        imgn=imagen
        val observer = getBuscarListaRemoteObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(getBuscarListaRemoteObserver())

        compositeDisposable.add(observer)
    }

    private fun getTiendasObservable(): Observable<DataSnapshot> {
        return remoteDataSource.BusquedaSimple("Tiendas", "","")
    }

    private fun getTiendasRemoteObserver(): DisposableObserver<DataSnapshot> {
        return object : DisposableObserver<DataSnapshot>() {
            /**
             * This list belongs to the observer, and leerTiendasList creates a new observer each
             * time it is called.
             */
            val tiendaList : MutableList<TiendaItem> = mutableListOf()

            override fun onNext(datos: DataSnapshot) {
                for (data in datos.children) {
                    val item: TiendaItem = data.getValue(TiendaItem::class.java)!!
                    tiendaList.add(item)
                }
                // The spinner gets the stores sorted by nombre as an ArrayList; when there are no
                // stores, the spinner is not updated.
                if (tiendaList.isNotEmpty()) {
                    val tList = tiendaList.filterNotNull().sortedBy {
                        it.nombre
                    }
                    val tArray: ArrayList<TiendaItem> = arrayListOf()
                    tArray.addAll(tList)

                    viewInterface.displayTiendaSpin(tArray)
                }
            }

            override fun onError(e: Throwable) {
                viewInterface.displayMsg(R.string.leido_ko, "")
            }

            override fun onComplete() {
            }
        }
    }

    override fun leerTiendasList() {
        val observer = getTiendasObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(getTiendasRemoteObserver())

        compositeDisposable.add(observer)
    }

    private fun getNuevoIdRemoteObservable(): Observable<String> {
        return remoteDataSource.nuevoId("Listas")
    }

    private fun getNuevoIdRemoteObserver(): DisposableObserver<String> {
        return object : DisposableObserver<String>() {
            override fun onNext(id_nuevo: String) {
                // grabarLista sets id_lista to the new id, and the remaining values come from the
                // fields that buscarLista stored.
                grabarLista(id_nuevo, nom, edt, tien, imgn)
            }

            override fun onError(e: Throwable) {
                viewInterface.displayMsg(R.string.grabado_ko, "")
            }

            override fun onComplete() {
            }
        }
    }

    override fun NuevoIdLista() {
        val observer = getNuevoIdRemoteObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(getNuevoIdRemoteObserver())

        compositeDisposable.add(observer)
    }
}
