/*
 * Loads the categories and the current user's saved category order for one store, shows them in
 * that order, and writes the order back remotely. leerCategoriasList fetches "Categorias", stores
 * the name-sorted list in the view's Lista and then calls buscarRuta. buscarRuta finds this user's
 * "Rutas" entry for the store and reorders Lista by its orden field. buscarExiste checks a route
 * id; if it is missing, grabarNuevoIdRuta gets a new id and calls grabarRuta, which joins the
 * category ids with "|" and saves them. id_tienda, id_ruta and orden are shared between these
 * calls, and stop clears every pending subscription.
 */
package edu.garvenex.shoppath.presenters

import com.google.firebase.database.DataSnapshot
import edu.garvenex.shoppath.R
import edu.garvenex.shoppath.auxiliares.MyApplication
import edu.garvenex.shoppath.auxiliares.RemoteDataSource
import edu.garvenex.shoppath.models.CategoriaItem
import edu.garvenex.shoppath.views.orden.OrdenContract
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

class OrdenPresenter (private var viewInterface: OrdenContract.ViewInterface, private var remoteDataSource: RemoteDataSource): OrdenContract.PresenterInterface {

    private val compositeDisposable = CompositeDisposable()
    /**
     * Ids of the saved order, split from the route's orden text; set only when a matching route is
     * found in buscarRuta.
     */
    lateinit var arOrden: List<String>
    /**
     * Store, route and serialized order currently in use; each request method sets the values it
     * needs before subscribing, and the observers read them when results arrive.
     */
    private var id_tienda = ""
    private var id_ruta = ""
    private var orden = ""

    // Recuperar las categorias almacenadas en Firebase Database
    private fun getCategoriasObservable() : Observable<DataSnapshot> {
        return remoteDataSource.BusquedaMultiple("Categorias", "", "")
    }

    private fun getCategoriasRemoteObserver() : DisposableObserver<DataSnapshot> {
        return object : DisposableObserver<DataSnapshot>() {
            val categoriaList: MutableList<CategoriaItem> = ArrayList()
            override fun onComplete() {
            }

            override fun onNext(datos: DataSnapshot) {
                for (snapshot in datos.children) {
                    var categoria: CategoriaItem = snapshot.getValue(CategoriaItem::class.java)!!
                    categoriaList.add(categoria)
                }
                if (categoriaList.isEmpty()) return
                val sortedList = categoriaList.filterNotNull().sortedBy { it.nombre }
                var cSorted = ArrayList<CategoriaItem>()
                cSorted.addAll(sortedList)
                // Lista must be filled before buscarRuta, because that lookup's observer reorders
                // it; so the route search starts only once the categories have arrived.
                viewInterface.Lista = cSorted
                buscarRuta(id_tienda)
                viewInterface?.ProgressBar(false)
            }

            override fun onError(e: Throwable) {
                viewInterface?.ProgressBar(false)
                viewInterface?.displayMsg(R.string.leido_ko)
            }
        }
    }

    override fun leerCategoriasList(id_tien: String) {
        id_tienda = id_tien
        var disposable = getCategoriasObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(getCategoriasRemoteObserver())
        compositeDisposable.add(disposable)
    }

    /**
     * Disposes all subscriptions added by the request methods, so their pending results are
     * dropped; the container can still take later requests.
     */
    override fun stop() {
        compositeDisposable.clear()
    }

    private fun getBuscarRutaRemoteObservable() : Observable<DataSnapshot> {
        // Queries "Rutas" by its tienda field using the current id_tienda.
        return remoteDataSource.BusquedaSimple("Rutas", id_tienda, "tienda")
    }

    private fun getBuscarRutaRemoteObserver() : DisposableObserver<DataSnapshot> {
        return object : DisposableObserver<DataSnapshot>() {
            override fun onNext(dataSnapshot: DataSnapshot) {
                var lOrden : MutableList<CategoriaItem> = ArrayList()
                if (dataSnapshot.exists()) {
                    for (i in dataSnapshot.children) {
                        // Only routes whose usuario equals the current user are applied; if
                        // several children match, each one reorders Lista again.
                        if (i.child("usuario").value == MyApplication.usuarioActual) {
                            // orden holds ids joined by "|", so "c2|c1" gives ["c2", "c1"].
                            arOrden = i.child("orden").value.toString().split("|")
                            id_ruta = i.key.toString()
                            var lCategorias: MutableList<CategoriaItem> = viewInterface.Lista
                            // Primero las categorías en el orden guardado, después el resto
                            for (j in arOrden) {
                                // With Lista [c1, c2, c3] and arOrden [c3, c1], lOrden becomes
                                // [c3, c1]; an id with no matching category adds nothing.
                                for (x in viewInterface.Lista.filterNotNull()) {
                                    if (x.id == j) {
                                        lOrden.add(x)
                                        lCategorias.remove(x)
                                    }
                                }
                            }
                            // Categories not named in the saved order follow in their sorted
                            // order, so the example ends as [c3, c1, c2].
                            lOrden.addAll(lCategorias)
                            viewInterface.Lista = lOrden
                            viewInterface?.ProgressBar(false)
                        }
                    }
                }
                // The view is updated even when no route matched; then Lista keeps its sorted
                // order and id_ruta keeps whatever value it already had.
                viewInterface.displayCategoriaList(viewInterface.Lista, id_ruta)
                viewInterface?.displayMsg(R.string.lista_actualizada)
            }

            override fun onError(e: Throwable) {
                viewInterface?.displayMsg(R.string.grabado_ko)
            }

            override fun onComplete() {
            }
        }
    }

    override fun buscarRuta(id_tien: String) {
        id_tienda = id_tien
        var disposable = getBuscarRutaRemoteObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(getBuscarRutaRemoteObserver())
        compositeDisposable.add(disposable)
    }

    private fun getGrabarRutaRemoteObservable() : Observable<Boolean> {
        // Writes the current id_ruta, user, store and orden, so grabarRuta sets all three fields
        // before subscribing.
        return remoteDataSource.grabarRuta(id_ruta, MyApplication.usuarioActual, id_tienda, orden)
    }

    private fun getGrabarRutaRemoteObserver() : DisposableObserver<Boolean> {
        return object : DisposableObserver<Boolean>() {
            override fun onNext(existe: Boolean) {
                viewInterface?.displayMsg(R.string.grabado_ok)
            }

            override fun onError(e: Throwable) {
                viewInterface?.displayMsg(R.string.grabado_ko)
            }

            override fun onComplete() {
            }
        }
    }

    override fun grabarRuta(id: String, tien: String, ruta: List<CategoriaItem>?) {
        id_ruta = id
        id_tienda = tien
        orden = ""
        ruta?.filterNotNull()?.forEach {
            // Builds the "|"-joined id list, so categories c3, c1, c2 give "c3|c1|c2"; a null or
            // empty ruta leaves orden empty.
            orden = if (orden == "") it.id.toString() else orden + "|" + it.id.toString()
        }
        var disposable = getGrabarRutaRemoteObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(getGrabarRutaRemoteObserver())
        compositeDisposable.add(disposable)
    }

    private fun getBuscarRemoteObservable() : Observable<Boolean> {
        // Asks whether a "Rutas" entry has an id field equal to the id_ruta set in buscarExiste.
        return remoteDataSource.existeSiNo("Rutas", id_ruta, "id")
    }

    private fun getBuscarRemoteObserver() : DisposableObserver<Boolean> {
        return object : DisposableObserver<Boolean>() {
            override fun onNext(existe: Boolean) {
                // Only a missing route leads to a new id and a save; an existing one ends the
                // chain here.
                if (!existe){
                    grabarNuevoIdRuta(id_tienda)
                }
            }

            override fun onError(e: Throwable) {
                viewInterface?.displayMsg(R.string.grabado_ko)
            }

            override fun onComplete() {}
        }
    }

    override fun buscarExiste(tienda: String) {
        // The candidate route id is the store id followed by the user id without dots, as
        // grabarRuta stores it, so "t1" and "u.9" give "t1u9".
        id_ruta = (tienda + MyApplication.usuarioActual).replace(".", "")
        var disposable = getBuscarRemoteObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(getBuscarRemoteObserver())
        compositeDisposable.add(disposable)
    }

    private fun getNuevoIdRemoteObservable() : Observable<String> {
        return remoteDataSource.nuevoId("Rutas")
    }

    private fun getNuevoIdRemoteObserver() : DisposableObserver<String> {
        return object : DisposableObserver<String>() {
            override fun onNext(Id_nuevo: String) {
                // The new id goes to the view and is used at once to save the view's current Lista
                // under id_tienda.
                viewInterface.idOrden = Id_nuevo
                grabarRuta(Id_nuevo, id_tienda, viewInterface.Lista)
            }

            override fun onError(e: Throwable) {
                viewInterface?.displayMsg(R.string.grabado_ko)
            }

            override fun onComplete() {}
        }
    }

    override fun grabarNuevoIdRuta(id: String) {
        // Sets id_tienda so the new-id observer saves the route for this store.
        id_tienda = id
        var disposable = getNuevoIdRemoteObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(getNuevoIdRemoteObserver())
        compositeDisposable.add(disposable)
    }
}
