/*
 * Loads every category for a list screen, sorts them by name and hands the list to the view.
 * leerCategoriasList subscribes on the io scheduler and observes on the main thread; stop disposes
 * pending requests. The progress bar is hidden after each emission and on error.
 */
package edu.garvenex.shoppath.presenters

import com.google.firebase.database.DataSnapshot

import edu.garvenex.shoppath.R
import edu.garvenex.shoppath.auxiliares.RemoteDataSource
import edu.garvenex.shoppath.models.CategoriaItem
import edu.garvenex.shoppath.views.categorias.categoriasLista.CategoriasListaContract

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

class CategoriasListaPresenter(
    private var viewInterface: CategoriasListaContract.ViewInterface,
    private var remoteDataSource: RemoteDataSource
) : CategoriasListaContract.PresenterInterface {

    private val compositeDisposable = CompositeDisposable()

    private fun getCategoriasObservable(): Observable<DataSnapshot> {
        // The empty value and key are passed where CategoriaPresenter passes an id and "id".
        return remoteDataSource.BusquedaSimple("Categorias", "", "")
    }

    private fun getCategoriasRemoteObserver(): DisposableObserver<DataSnapshot> {
        return object : DisposableObserver<DataSnapshot>() {

            /**
             * Each leerCategoriasList call creates a new observer, so this list starts empty per
             * call but grows across several emissions of one subscription.
             */
            val categoriaList: MutableList<CategoriaItem?> = arrayListOf()

            override fun onNext(datos: DataSnapshot) {
                for (child in datos.children) {
                    val item = child.getValue(CategoriaItem::class.java)!!
                    categoriaList.add(item)
                }
                // An empty result leaves the view's list untouched, yet still hides the progress
                // bar.
                if (categoriaList.isNotEmpty()) {
                    val lista = categoriaList.filterNotNull()
                    val items: MutableList<CategoriaItem> = mutableListOf()
                    // Sorting is by natural String order, case-sensitive, with null names first:
                    // [Lácteos, null, Frutas] becomes [null, Frutas, Lácteos].
                    items.addAll(lista.sortedBy { it.nombre })

                    // The view's Lista is set before displaying, so both hold the same sorted
                    // list.
                    viewInterface.Lista = items
                    viewInterface.displayCategoriaList(items)
                    viewInterface.displayMsg(R.string.lista_actualizada)
                }
                viewInterface.ProgressBar(false)
            }

            override fun onError(e: Throwable) {
                viewInterface.ProgressBar(false)
                viewInterface.displayMsg(R.string.leido_ko)
            }

            override fun onComplete() {

            }
        }
    }

    override fun leerCategoriasList() {
        val disposable = getCategoriasObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(getCategoriasRemoteObserver())
        compositeDisposable.add(disposable)
    }

    override fun stop() {
        // clear disposes current requests but still lets later leerCategoriasList calls add new
        // ones.
        compositeDisposable.clear()
    }
}
