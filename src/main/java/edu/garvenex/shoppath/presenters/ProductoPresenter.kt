/*
 * Loads, validates and saves a single product in the remote database and uploads its image,
 * reporting outcomes to the view as string resource messages. Most public entry points first copy
 * their arguments into the presenter's fields. Each then subscribes an Rx chain that works on the
 * io scheduler and delivers on the main thread, and adds it to one CompositeDisposable. Saving
 * runs as a chain: buscarProducto checks that the name is free, then either saves under the
 * current id when editing or requests a new id through NuevoIdproducto, whose result feeds
 * grabarProducto. Reading a product also reloads the category list for the view's spinner.
 */
package edu.garvenex.shoppath.presenters

import android.net.Uri
import android.text.TextUtils
import android.widget.ImageView

import com.google.firebase.database.DataSnapshot

import edu.garvenex.shoppath.R
import edu.garvenex.shoppath.auxiliares.RemoteDataSource
import edu.garvenex.shoppath.auxiliares.Utilidades
import edu.garvenex.shoppath.models.CategoriaItem
import edu.garvenex.shoppath.models.ProductoItem
import edu.garvenex.shoppath.views.productos.producto.ProductoContract

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.Locale

class ProductoPresenter constructor(private var viewInterface: ProductoContract.ViewInterface, private var remoteDataSource: RemoteDataSource): ProductoContract.PresenterInterface{

    /**
     * Holds the subscription made by each entry point in this presenter, since every one of them
     * adds its observer here.
     */
    private val compositeDisposable = CompositeDisposable()

    private var producto: ProductoItem? = null
    /**
     * These fields are shared by all operations; some observers read nom, imgn, edt, cat,
     * id_producto and edita only when their result arrives, so a call made before an earlier
     * result comes back replaces the values that result will use.
     */
    private var id_producto: String = ""
    private var nom: String = ""
    private var imgn: String? = ""
    private var edt: String? = ""
    private var cat: String = ""
    private var edita: Boolean = false
    /**
     * Set only in setRemoteImage, which is the only caller of getImagenRemoteObservable, so the
     * upload never reads it before it is assigned.
     */
    private lateinit var imgv : ImageView
    private var ubicacion: String = ""

    //Operaciones de lectura del producto en modo observable
    //Se le pasa id_producto buscando que id sea igual a ... en la base de datos donde id es el id del producto
    private fun getProductoRemoteObservable(): Observable<DataSnapshot> {
        return remoteDataSource.BusquedaSimple("Productos",id_producto,"id")
    }

    private fun getProductoRemoteObserver(): DisposableObserver<DataSnapshot> {
        return object : DisposableObserver<DataSnapshot>() {
            override fun onNext(datos: DataSnapshot) {
                // Each matching child is deserialized to a ProductoItem and shown, and for each
                // one the category list is reloaded so the spinner can be filled.
                for (r in datos.children) {
                    val item = r.getValue(ProductoItem::class.java)!!
                    viewInterface.displayProducto(item)
                    leerCategoriasList()
                    viewInterface.displayMsg(R.string.leido_ok)
                }
            }

            override fun onComplete() {}
            override fun onError(e: Throwable) {
                viewInterface.displayMsg(R.string.leido_ko)
            }
        }
    }

    /**
     * The id must be stored before the observable is built, because getProductoRemoteObservable
     * reads id_producto at the moment it is called.
     */
    override fun leerProducto(id: String) {
        id_producto = id

        val observer = getProductoRemoteObservable().subscribeOn(Schedulers.io()).observeOn(
            AndroidSchedulers.mainThread()).subscribeWith(getProductoRemoteObserver())
        compositeDisposable.add(observer)
    }

    //Operaciones de ProductoPresenter en modo observable
    //Se le pasa nom = nombre y edt = editores. Grabar en id donde id sea igual al id del producto
    private fun getGrabarProductoRemoteObservable(): Observable<Boolean> {
        return remoteDataSource.grabarProducto(id_producto, nom, imgn, edt, cat)
    }

    private fun getGrabarProductoRemoteObserver(): DisposableObserver<Boolean> {
        return object : DisposableObserver<Boolean>() {
            override fun onNext(t: Boolean) {
                if (t) {
                    viewInterface.displayMsg(R.string.grabado_ok)
                } else {
                    viewInterface.displayMsg(R.string.grabado_ko)
                }
            }

            override fun onError(e: Throwable) {
                viewInterface.displayMsg(R.string.grabado_ko)
            }

            override fun onComplete() {}
        }
    }

    override fun grabarProducto(id: String,nombre: String, imagen:String?, editores: String?, categoria: String) {
        id_producto = id
        // Capitalizes the first letter with the root locale, e.g. "leche" becomes "Leche";
        // applying it again to an already capitalized name changes nothing, which matters because
        // buscarProducto capitalizes before calling here too.
        nom = nombre.capitalize(Locale.ROOT)
        imgn = imagen
        edt = editores
        cat = categoria
        // Only an empty string fails this check; a name made of spaces passes and is saved.
        if (!TextUtils.isEmpty(nom))
        {
            val observer = getGrabarProductoRemoteObservable().subscribeOn(Schedulers.io()).observeOn(
                AndroidSchedulers.mainThread()).subscribeWith(getGrabarProductoRemoteObserver())
            compositeDisposable.add(observer)
            //Volvemos a la pantalla anterior
            viewInterface.volver()
        }else
        {
            viewInterface.displayError(R.string.error_field_required)
            viewInterface.displayMsg(R.string.faltan_datos)
        }
    }

    private fun getBuscarProductoRemoteObservable(): Observable<Boolean> {
        // Asks whether any product already has the capitalized nom in its nombre field.
        return remoteDataSource.existeSiNo("Productos", nom,  "nombre")
    }

    private fun getBuscarProductoRemoteObserver(): DisposableObserver<Boolean> {
        return object : DisposableObserver<Boolean>() {
            /**
             * Three outcomes: a taken name shows producto_existe and stops; a free name while
             * editing saves under the current id_producto; a free name for a new product first
             * requests an id, and the save follows in getNuevoIdProductoRemoteObserver.
             */
            override fun onNext(existe: Boolean ) {
                if (existe) {
                    viewInterface.displayError(R.string.producto_existe)
                } else if (edita){
                    grabarProducto(id_producto, nom, imgn, edt, cat)
                }else {
                    NuevoIdproducto()
                }
            }

            override fun onError(e: Throwable) {
                viewInterface.displayMsg(R.string.grabado_ko)
            }

            override fun onComplete() {}
        }
    }


    /**
     * Como no permitimos que se dupliquen los nombres de los productos en la base de datos,
     * comprobamos si ya existia en la base de datos, en caso de existir mostramos un error,
     * de lo contrario en caso de venir de "edicionProducto"
     * modificamos el producto llamando a grabarProducto y si no estamos editando se obtiene
     * un nuevo id y se agrega el producto a la base de datos
     */
    override fun buscarProducto(id: String,nombre: String, imagen:String?, editores: String?, categoria: String, editando: Boolean) {
        id_producto = id
        nom = nombre.capitalize(Locale.ROOT)
        imgn = imagen
        edt = editores
        cat = categoria
        // edita is read only when the existence check answers, so it must be set here before
        // subscribing.
        edita = editando
        val observer = getBuscarProductoRemoteObservable().subscribeOn(Schedulers.io()).observeOn(
            AndroidSchedulers.mainThread()).subscribeWith(getBuscarProductoRemoteObserver())
        compositeDisposable.add(observer)
    }

    //Operaciones de lista de categorias en modo observable
    private fun getCategoriasObservable(): Observable<DataSnapshot> {
        return remoteDataSource.BusquedaSimple("Categorias","","")
    }

    private fun getCategoriasRemoteObserver(): DisposableObserver<DataSnapshot> {
        return object : DisposableObserver<DataSnapshot>() {
            /**
             * The list belongs to this observer instance, so each leerCategoriasList call starts
             * empty, but items from repeated onNext calls on the same subscription add up.
             */
            val categoriaList = mutableListOf<CategoriaItem>()

            override fun onNext(datos: DataSnapshot) {
                try {
                    for (r in datos.children) {
                        val categoria: CategoriaItem? = r.getValue(CategoriaItem::class.java)
                        categoriaList.add(categoria!!)
                    }
                    // An empty result leaves the spinner untouched; otherwise the categories are
                    // sorted by nombre before display.
                    if (categoriaList.isNotEmpty()) {
                        val categoriasOrdenadas: MutableList<CategoriaItem> = ArrayList()
                        categoriasOrdenadas.addAll(categoriaList.filterNotNull().sortedBy { it.nombre })
                        viewInterface.displayCategoriaSpin(categoriasOrdenadas)
                    }
                } catch (e: Exception) {
                }
            }

            override fun onComplete() {}
            override fun onError(e: Throwable) {
                viewInterface.displayMsg(R.string.leido_ko)
            }
        }
    }

    override fun leerCategoriasList() {

        val observer = getCategoriasObservable().subscribeOn(Schedulers.io()).observeOn(
            AndroidSchedulers.mainThread()).subscribeWith(getCategoriasRemoteObserver())
        compositeDisposable.add(observer)
    }

    //Operaciones para subir la imagen a Firebase en modo observable
    private fun getImagenRemoteObservable(): Observable<Uri> {
        // Uploads the image held by imgv under ubicacion; the Uri it emits is handed to the view
        // through asignaImagen.
        return Utilidades.subirImagenFirebase(ubicacion,imgv)
    }

    private fun getImagenRemoteObserver(): DisposableObserver<Uri> {
        return object : DisposableObserver<Uri>() {

            override fun onError(e: Throwable) {
                viewInterface.displayMsg(R.string.error)
            }

            override fun onComplete() {}

            override fun onNext(t: Uri) {
                viewInterface.displayMsg(R.string.img_subida_ok)
                viewInterface.asignaImagen(t)
            }

        }
    }

    /**
     * Only imgv and ubicacion feed the upload; nom, id_producto and edt are just written into the
     * shared fields.
     */
    override fun setRemoteImage(id: String, nombre: String, ubi: String, edi: String, img: ImageView) {
        imgv = img
        ubicacion = ubi
        nom = nombre
        id_producto = id
        edt = edi

        val observer = getImagenRemoteObservable().subscribeOn(Schedulers.io()).observeOn(
            AndroidSchedulers.mainThread()).subscribeWith(getImagenRemoteObserver())
        compositeDisposable.add(observer)

    }

    //Operaciones para crear un nuevo registro (nuevo id) en la base de datos en modo observable
    private fun getNuevoIdProductoRemoteObservable(): Observable<String> {
        return remoteDataSource.nuevoId("Productos")
    }

    private fun getNuevoIdProductoRemoteObserver(): DisposableObserver<String> {
        return object : DisposableObserver<String>() {
            override fun onNext(id_nuevo: String ) {
                // The new id becomes id_producto through grabarProducto, which also checks the
                // name and sends the view back after subscribing the save.
                grabarProducto(id_nuevo,nom, imgn,edt,cat)
            }
            override fun onError(e: Throwable) {
                viewInterface.displayMsg(R.string.grabado_ko)
            }

            override fun onComplete() {}

        }
    }

    override fun NuevoIdproducto() {
        val observer = getNuevoIdProductoRemoteObservable().subscribeOn(Schedulers.io()).observeOn(
            AndroidSchedulers.mainThread()).subscribeWith(getNuevoIdProductoRemoteObserver())
        compositeDisposable.add(observer)
    }


}
