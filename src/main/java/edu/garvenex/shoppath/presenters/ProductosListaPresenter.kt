/*
 * Reads the products from the remote database and shows them in the view sorted by name.
 * leerProductos subscribes a chain that queries on the io scheduler and delivers on the main
 * thread to an observer that builds the sorted list. The subscription is kept in a
 * CompositeDisposable that stop clears.
 */
package edu.garvenex.shoppath.presenters

import com.google.firebase.database.DataSnapshot

import edu.garvenex.shoppath.R
import edu.garvenex.shoppath.auxiliares.RemoteDataSource
import edu.garvenex.shoppath.models.ProductoItem
import edu.garvenex.shoppath.views.productos.productosLista.ProductosListaContract

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList

class ProductosListaPresenter constructor(
        private var viewInterface: ProductosListaContract.ViewInterface,
        private var remoteDataSource: RemoteDataSource
) : ProductosListaContract.PresenterInterface {
    private val compositeDisposable = CompositeDisposable()

    //Operaciones de ListaProducto en modo observable
    private fun getProductosObservable(): Observable<DataSnapshot> {
        // Unlike ProductoPresenter's lookup by id, no value or field is given to BusquedaSimple
        // here.
        return remoteDataSource.BusquedaSimple("Productos", "","")
    }

    private fun getProductosRemoteObserver(): DisposableObserver<DataSnapshot> {
        return object : DisposableObserver<DataSnapshot>() {
            val productoList = mutableListOf<ProductoItem>()

            override fun onNext(datos: DataSnapshot) {
                for (r in datos.children) {
                    val producto: ProductoItem? = r.getValue(ProductoItem::class.java)
                    productoList.add(producto!!)
                }
                // When nothing is read, the view keeps its previous list and gets no message;
                // otherwise the sorted list is stored in the view's Lista and displayed.
                if (productoList.isNotEmpty()) {
                    val ProductosOrdenados: MutableList<ProductoItem> = ArrayList()
                    ProductosOrdenados.addAll(productoList.filterNotNull().sortedBy { it.nombre })
                    viewInterface.Lista = ProductosOrdenados
                    viewInterface.displayProductoList(ProductosOrdenados)
                    viewInterface.displayMsg(R.string.lista_actualizada)
                }
                // The progress bar is hidden after a read, whether or not it returned products,
                // and also on error.
                viewInterface.ProgressBar(false)
            }

            override fun onComplete() {}
            override fun onError(e: Throwable) {
                viewInterface.ProgressBar(false)
                viewInterface.displayMsg(R.string.leido_ko)
            }
        }
    }

    override fun leerProductos() {
        val observer = getProductosObservable().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(getProductosRemoteObserver())
        compositeDisposable.add(observer)

    }

    /**
     * clear disposes the pending subscriptions but leaves the container usable, so leerProductos
     * can be called again after stop.
     */
    override fun stop() = compositeDisposable.clear()
}
