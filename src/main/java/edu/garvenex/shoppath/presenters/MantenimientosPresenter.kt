/*
 * Loads the stores from the remote "Tiendas" node and gives the view a copy sorted by name for its
 * spinner. leerTiendasList starts the query from getTiendasObservable on the IO scheduler,
 * delivers results on the Android main thread, and passes them to the observer from
 * getTiendasRemoteObserver. That observer turns each child snapshot into a TiendaItem before
 * sorting. The subscription is kept in compositeDisposable, and completion and errors are ignored.
 */
package edu.garvenex.shoppath.presenters

import com.google.firebase.database.DataSnapshot
import edu.garvenex.shoppath.auxiliares.RemoteDataSource
import edu.garvenex.shoppath.models.TiendaItem
import edu.garvenex.shoppath.views.mantenimientos.MantenimientosContract
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

class MantenimientosPresenter (private var viewInterface: MantenimientosContract.ViewInterface, private var remoteDataSource: RemoteDataSource): MantenimientosContract.PresenterInterface {

    private val compositeDisposable = CompositeDisposable()

    // Recuperar las tiendas almacenadas en Firebase Database
    private fun getTiendasObservable() : Observable<DataSnapshot> {
        return remoteDataSource.BusquedaSimple("Tiendas", "", "")
    }

    private fun getTiendasRemoteObserver() : DisposableObserver<DataSnapshot> {
        return object : DisposableObserver<DataSnapshot>() {
            /**
             * Holds the stores converted from the delivered snapshot before they are sorted.
             */
            val tiendaList: MutableList<TiendaItem> = ArrayList()
            override fun onComplete() {
            }

            override fun onNext(datos: DataSnapshot) {
                for (snapshot in datos.children) {
                    var tienda: TiendaItem = snapshot.getValue(TiendaItem::class.java)!!
                    tiendaList.add(tienda)
                }
                // With no children the view is never called, so an empty node leaves the spinner
                // as it was.
                if (tiendaList.isEmpty()) return
                // Sorting by nombre turns "Beta", "Alfa" into "Alfa", "Beta"; the result is copied
                // into a new ArrayList before it reaches the view.
                val sortedList = tiendaList.filterNotNull().sortedBy { it.nombre }
                var tSorted = ArrayList<TiendaItem>()
                tSorted.addAll(sortedList)
                viewInterface.displayTiendaSpin(tSorted)
            }

            override fun onError(e: Throwable) {}
        }
    }

    override fun leerTiendasList() {
        var disposable = getTiendasObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(getTiendasRemoteObserver())
        compositeDisposable.add(disposable)
    }

}
