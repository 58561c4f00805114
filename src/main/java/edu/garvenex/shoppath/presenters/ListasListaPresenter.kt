/*
 * Presenter for the screen that shows all lists: leerListas reads the Listas collection off the
 * main thread, and its observer sorts the records by name and passes them to the view. The view
 * stores the sorted array in its Lista property and also displays it, and the progress bar is
 * turned off once a result or an error arrives. Subscriptions go into one CompositeDisposable, and
 * stop clears it, which disposes any pending read.
 */
package edu.garvenex.shoppath.presenters

import com.google.firebase.database.DataSnapshot

import edu.garvenex.shoppath.R
import edu.garvenex.shoppath.auxiliares.RemoteDataSource
import edu.garvenex.shoppath.models.ListaItem
import edu.garvenex.shoppath.views.listas.listasLista.ListasListaContract

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

class ListasListaPresenter (viewInterface: ListasListaContract.ViewInterface, remoteDataSource: RemoteDataSource) :
    ListasListaContract.PresenterInterface {
    private var viewInterface: ListasListaContract.ViewInterface = viewInterface
    private var remoteDataSource = remoteDataSource
    private val compositeDisposable = CompositeDisposable()

    private fun getListasObservable(): Observable<DataSnapshot> {
        return remoteDataSource.BusquedaSimple("Listas", "","")
    }

    private fun getListasObserver(): DisposableObserver<DataSnapshot> {
        return object : DisposableObserver<DataSnapshot>() {
            /**
             * The records are collected in a list owned by this observer, and each leerListas call
             * creates a new observer.
             */
            val listaList : MutableList<ListaItem> = mutableListOf()

            override fun onNext(datos: DataSnapshot) {
                for (data in datos.children) {
                    val item: ListaItem = data.getValue(ListaItem::class.java)!!
                    listaList.add(item)
                }

                // Sorting by nombre puts, for example, "Fruta" before "Pan". When the snapshot has
                // no children, nothing is shown and no message appears.
                if (listaList.isNotEmpty()) {
                    val lList = listaList.filterNotNull().sortedBy {
                        it.nombre
                    }
                    val lArray: ArrayList<ListaItem> = arrayListOf()
                    lArray.addAll(lList)

                    // The view keeps the same array instance that it then displays.
                    viewInterface.Lista = lArray
                    viewInterface.displayListaList(lArray)
                    viewInterface.displayMsg(R.string.lista_actualizada)
                }

                // The progress bar is hidden after every emission, including empty ones.
                viewInterface.ProgressBar(false)
            }

            // A failed read also hides the progress bar, and says so.
            override fun onError(e: Throwable) {
                viewInterface.ProgressBar(false)
                viewInterface.displayMsg(R.string.leido_ko)
            }

            override fun onComplete() {
            }
        }
    }

    override fun leerListas() {
        val observer = getListasObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(getListasObserver())

        compositeDisposable.add(observer)
    }

    override fun stop() {
        // clear disposes the pending subscriptions but leaves the container usable, so leerListas
        // still works after stop.
        compositeDisposable.clear()
    }


}
