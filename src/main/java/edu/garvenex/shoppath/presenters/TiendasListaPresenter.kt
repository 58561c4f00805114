/*
 * Loads all shops and shows them in the view, sorted by name. leerTiendas subscribes one fresh
 * observer to a "Tiendas" query, running on the io scheduler and delivering on the main thread.
 * stop clears the collected subscriptions. The view's Lista property holds the sorted list the
 * observer produced.
 */
package edu.garvenex.shoppath.presenters

import com.google.firebase.database.DataSnapshot

import edu.garvenex.shoppath.R
import edu.garvenex.shoppath.auxiliares.RemoteDataSource
import edu.garvenex.shoppath.models.TiendaItem
import edu.garvenex.shoppath.views.tiendas.tiendasLista.TiendasListaContract

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

class TiendasListaPresenter(
    private var viewInterface: TiendasListaContract.ViewInterface,
    private var remoteDataSource: RemoteDataSource
) : TiendasListaContract.PresenterInterface {
    private val compositeDisposable = CompositeDisposable()

    // LEER TIENDAS
    private fun getTiendasObservable(): Observable<DataSnapshot> {
        return remoteDataSource.BusquedaSimple("Tiendas", "", "")
    }

    private fun getTiendasRemoteObserver(): DisposableObserver<DataSnapshot> {
        return object : DisposableObserver<DataSnapshot>() {
            /**
             * This list belongs to the observer, so each leerTiendas call starts with an empty
             * one. Every onNext emission on the same observer appends to it, so it keeps items
             * from earlier snapshots.
             */
            val tiendaList = mutableListOf<TiendaItem>()
            override fun onNext(datos: DataSnapshot) {
                for (tienda in datos.children) {
                    val objetoTienda: TiendaItem? = tienda.getValue(TiendaItem::class.java)
                    tiendaList.add(objetoTienda!!)
                }
                // When there are no items, the view list is left as it was, but the progress bar
                // is still hidden below. Sorting puts names like "Bazar", "Abastos" in the order
                // "Abastos", "Bazar".
                if (tiendaList.isNotEmpty()) {
                    viewInterface.Lista = tiendaList.filterNotNull().sortedBy { it.nombre }.toMutableList()
                    viewInterface.displayTiendaList(viewInterface.Lista)
                    viewInterface.displayMsg(R.string.lista_actualizada)
                    viewInterface.ProgressBar(false)
                }
                viewInterface.ProgressBar(false)
            }

            /**
             * A failed read hides the progress bar and says so.
             */
            override fun onError(e: Throwable) {
                viewInterface.ProgressBar(false)
                viewInterface.displayMsg(R.string.leido_ko)
            }

            override fun onComplete() {
            }
        }
    }

    override fun leerTiendas() {
        val disposable = getTiendasObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(getTiendasRemoteObserver())
        compositeDisposable.add(disposable)
    }

    override fun stop() {
        // Disposes all current subscriptions, and the container stays usable for a later
        // leerTiendas.
        compositeDisposable.clear()
    }

}
