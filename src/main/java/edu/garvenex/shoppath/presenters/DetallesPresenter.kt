/*
 * Drives the detail screen of one shopping list. It reads and writes records through
 * RemoteDataSource as RxJava observables, runs each request on the io scheduler, and handles each
 * answer on the Android main thread, where results go to DetallesContract.ViewInterface. Loading
 * is a chain in which each answer starts the next read: buscarLista, buscarTienda, buscarRuta,
 * leerDatosLista, leerDetallesList and finally leerProductos. The save, delete, share and
 * new-product flows also pass values between steps through the private fields, which each public
 * method overwrites before it subscribes. Every subscription goes into one CompositeDisposable
 * that stop() clears.
 */
package edu.garvenex.shoppath.presenters

import android.widget.ImageView
import android.widget.ProgressBar

import com.google.firebase.database.DataSnapshot

import edu.garvenex.shoppath.R
import edu.garvenex.shoppath.auxiliares.MyApplication
import edu.garvenex.shoppath.auxiliares.RemoteDataSource
import edu.garvenex.shoppath.models.CategoriaItem
import edu.garvenex.shoppath.models.DetallesItem
import edu.garvenex.shoppath.models.ProductoItem
import edu.garvenex.shoppath.views.listas.detalle.DetallesContract

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import java.util.Locale

class DetallesPresenter(private var viewInterface: DetallesContract.ViewInterface,private val remoteDataSource: RemoteDataSource ) : DetallesContract.PresenterInterface{
    /**
     * id_lista and id_tienda are the list and store the current chain works on. The buscarLista
     * answer sets id_tienda from the list record, and each later step reads it from here.
     * Callbacks read fields when the answer arrives, so a new call that overwrites them before an
     * earlier answer returns changes what that earlier step uses next.
     */
    private var id_lista: String = ""
    private var nom_producto:String = ""
    private var id_tienda: String = ""
    private var nombre_tienda : String = ""
    private var imagen_lista : String = ""
    /**
     * id_detalle, producto, cantidad, imagen and categoria carry one detail from NuevoIdDetalle or
     * grabarDetalle to the save request. producto is read again when the save answer arrives, to
     * build the toast.
     */
    private var id_detalle:String = ""
    private var producto:String = ""
    private var cantidad:String = ""
    private var imagen:String = ""
    /**
     * email_compartir is the user being added by compartirLista. editores is the "|"-separated
     * editor text that grabarCompartirLista extends with that user.
     */
    private var email_compartir:String = ""
    private var editores:String = ""
    private var categoria:String = ""
    /**
     * id_producto, nom, imgn, edt and cat carry a new product from buscarProducto, through the
     * existence check and the id request, to grabarProducto.
     */
    private var id_producto:String = ""
    private var nom:String = ""
    private var imgn:String = ""
    private var edt:String = ""
    private var cat:String = ""
    /**
     * Category ids in route order, built by buscarRuta from the route's "orden" text;
     * leerDetallesList uses each id's index as its sort position. It starts empty and keeps its
     * last value when a later route search finds no match.
     */
    var arRuta : List<String> = emptyList()
    lateinit var arDetalles : List<String>

    /**
     * Holds every subscription this presenter makes, so stop() can cancel them together.
     */
    private val compositeDisposable = CompositeDisposable()
////////////////////////////////////////////// LEER DETALLES ////////////////////////////////////////////////////////////////////////////////////////////////
    // Llamada al rest
    private fun getDetallesObservable(): Observable<DataSnapshot> {
        // Asks for the Detalles records whose "lista" field equals id_lista, so id_lista must be
        // stored before this is built.
        return remoteDataSource.BusquedaMultiple("Detalles",id_lista,"lista")
    }

    // Respuesta del rest
    private fun getDetallesObserver(): DisposableObserver<DataSnapshot> {
        return object : DisposableObserver<DataSnapshot>() {
            override fun onNext(datos: DataSnapshot) {
                // Children that cannot be mapped give null and are kept until the filter below. If
                // every child is null, this list is non-empty but the filtered result is empty, so
                // an empty list is shown without listaVacia being called.
                val com = ArrayList<DetallesItem?>()
                for (postSnapshot in datos.children) {
                    com.add(postSnapshot.getValue(DetallesItem::class.java))
                }
                if(com.isNotEmpty()) {
                    val listafiltrada = com.filterNotNull()
                    // Details with a real category (anything but "0") go into the route ordering.
                    // Those with "0" are set aside in the order they arrived.
                    val con = listafiltrada.filter{it.categoria!="0"}.toMutableList()
                    val sin = listafiltrada.filter{it.categoria=="0"}.toMutableList()
                    val arParaRuta = ArrayList<DetallesItem>()
                    // Writes each item's route index into orden. Example: arRuta = ["c3","c1"]
                    // gives c3 items orden "0" and c1 items orden "1". If a category appears twice
                    // in arRuta, the later index wins because the loop overwrites it. Items whose
                    // category is not in the route keep the orden they already had.
                    for(i in arRuta.indices){
                        for(l in con.indices){
                            if(con[l].categoria==arRuta[i]){
                                con[l].orden=i.toString()
                            }
                        }
                    }
                    // Items sort by their route position as a number (so 2 comes before 10), and by
                    // product name within the same position.
                    val final = con.sortedWith(compareBy({ it.orden?.toIntOrNull() }, { it.producto })) // Ordeno al inicio la lista con categoria
                    arParaRuta.addAll(final)
                    // Items without a category always follow all categorised items, in arrival
                    // order and with no sorting among themselves.
                    arParaRuta.addAll(sin) // y luego el resto con descripcion

                    viewInterface.ListaDetalles = arParaRuta
                    viewInterface.displayDetalleList(viewInterface.ListaDetalles)
                }else {
                    viewInterface.ListaDetalles = emptyList()
                    viewInterface.listaVacia()
                    viewInterface.displayDetalleList(viewInterface.ListaDetalles) // La lista está vacia de entrada
                }
                // Products are read after the details in both branches, and this read ends the
                // load chain.
                leerProductos()
            }
            /**
             * A failed read ends the loading chain: the progress bar goes and the user is told.
             */
            override fun onError(e: Throwable) {
                viewInterface.ProgressBar(false)
                viewInterface.displayMsgSnack(R.string.leido_ko)
            }
            override fun onComplete() {}
        }
    }

    // Llamada funcinal y recogida de datos
    override fun leerDetallesList(id_list:String,id_tien:String) {
        id_tienda = id_tien
        id_lista = id_list
        // Like every request in this presenter, the read runs on the io scheduler and the observer
        // runs on the main thread. View calls and field writes in the callbacks therefore all
        // happen on that one thread.
        val disposable: Disposable = getDetallesObservable().subscribeOn(Schedulers.io()).observeOn(
            AndroidSchedulers.mainThread()
        ).subscribeWith(getDetallesObserver())
        compositeDisposable.add(disposable)
    }

    ////////////////////////////////////////////// LEER 1 SOLA LISTA ////////////////////////////////////////////////////////////////////////////////////////////////
// Llamada al rest
    private fun getListaObservable(): Observable<DataSnapshot> {
        // Same query as getBuscarListaRemoteObservable: the Listas record whose "id" equals
        // id_lista.
        return remoteDataSource.BusquedaSimple("Listas",id_lista,"id")
    }

    // Respuesta del rest
    private fun getListaRemoteObserver(): DisposableObserver<DataSnapshot> {
        return object : DisposableObserver<DataSnapshot>() {
            override fun onNext(datos: DataSnapshot) {
                // The raw snapshot goes to the view unchanged; this presenter does not parse it.
                viewInterface.DatosLista = datos
                // The details read uses MyApplication.listaActual, not the id_lista this read was
                // made for, together with the store id kept from the route step.
                leerDetallesList(MyApplication.listaActual,id_tienda) // leo los detalles  de esa tienda de las listas;
            }

            override fun onError(e: Throwable) {
                viewInterface.ProgressBar(false)
                viewInterface.displayMsgSnack(R.string.leido_ko)
            }

            override fun onComplete() {

            }

        }
    }

    // Llamada funcinal y recogida de datos del repositorio
    override fun leerDatosLista(id_list:String,id_tien:String) {
        // Both arguments are stored before subscribing. getListaObservable reads id_lista, and the
        // observer passes id_tienda on.
        id_tienda = id_tien
        id_lista=id_list
        val disposable: Disposable = getListaObservable().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(getListaRemoteObserver())
        this.compositeDisposable.add(disposable)
    }



    /**
     * clear() disposes every stored subscription but, unlike dispose(), leaves the container
     * usable, so the presenter can start new requests after stop().
     */
    override fun stop() {
        this.compositeDisposable.clear()
    }


    ////////////////////////////////////////////// BUSCAR RUTA ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Llamada al rest
    private fun getBuscarRutaRemoteObservable(): Observable<DataSnapshot> {
        // Looks up routes by store id only; the match on the current user happens in the observer.
        return remoteDataSource.BusquedaSimple("Rutas",id_tienda,"tienda")
    }

    // respuesta del rest
    private fun getBuscarRutaRemoteObserver(): DisposableObserver<DataSnapshot> {
        return object : DisposableObserver<DataSnapshot>() {
            override fun onNext(dataSnapshot: DataSnapshot) { // existe la ruta si / no
                if (dataSnapshot.exists()) {
                    run {
                        for (postSnapshot in dataSnapshot.children) {
                            // A route belongs to this store and user when its "id", with dots
                            // removed, equals id_tienda followed by the current user with dots
                            // removed. Example: id_tienda "t7" and user "u.x" match an id of
                            // "t7ux" or "t7u.x". Only the first match is used.
                            if (postSnapshot.child("id").value.toString().replace(".","") == id_tienda + MyApplication.usuarioActual.replace(".","")) {
                                // orden is "|"-separated, so "c3|c1" becomes ["c3","c1"].
                                arRuta = postSnapshot.child("orden").value.toString().split("|")
                                break
                            }
                        }
                        // Loading goes on with the list data whether or not a route matched, and
                        // the details are then sorted with whatever arRuta holds.
                        leerDatosLista(MyApplication.listaActual,id_tienda)
                    }
                }else {
                    leerDatosLista(MyApplication.listaActual,id_tienda)
                }
            }
            override fun onError(e: Throwable) {
                viewInterface.ProgressBar(false)
                viewInterface.displayMsgSnack(R.string.leido_ko)
            }

            override fun onComplete() {

            }

        }
    }

    // Llamada funcinal y recogida de datos del repositorio
    override fun buscarRuta(id_tien: String) {
        // id_tienda must be stored before getBuscarRutaRemoteObservable is built, because it reads
        // the field.
        id_tienda = id_tien
        val disposable: Disposable = getBuscarRutaRemoteObservable().subscribeOn(Schedulers.io()).observeOn(
            AndroidSchedulers.mainThread()
        ).subscribeWith(getBuscarRutaRemoteObserver())
        this.compositeDisposable.add(disposable)
    }


    ////////////////////////////////////////////// BORRAR ////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Llamada al rest
    private fun getBorrarRemoteObservable(): Observable<Boolean> {
        // Removes the Detalles record with key id_detalle, which borrarDetalle stores just before.
        return remoteDataSource.borrar("Detalles",id_detalle)
    }

    // respuesta del rest
    private fun getBorrarRemoteObserver(): DisposableObserver<Boolean> {
        return object : DisposableObserver<Boolean>() {
            override fun onNext(ok: Boolean) {
                // borrado_ok is shown for any emitted value; only onError shows borrado_ko. The
                // shown list is not reloaded here.
                viewInterface.displayMsgSnack(R.string.borrado_ok)
            }
            override fun onError(e: Throwable) {
                viewInterface.displayMsgSnack(R.string.borrado_ko)
            }

            override fun onComplete() {

            }

        }
    }

    // Borrar detalle
    override fun borrarDetalle(id:String) {
        id_detalle = id
        val disposable: Disposable = getBorrarRemoteObservable().subscribeOn(Schedulers.io()).observeOn(
            AndroidSchedulers.mainThread()
        ).subscribeWith(getBorrarRemoteObserver())
        this.compositeDisposable.add(disposable)
    }

    ////////////////////////////////////////////// GRABAR DETALLE ////////////////////////////////////////////////////////////////////////////////////
// Llamada al rest
    private fun getGrabarDetalleRemoteObservable(): Observable<Boolean> {
        // Sends the stored detail fields. id_tienda is stored by grabarDetalle but is not part of
        // this request.
        return remoteDataSource.grabarDetalles(id_detalle,id_lista,producto,cantidad,categoria,imagen)
    }

    // respuesta del rest
    private fun getGrabarDetalleRemoteObserver(): DisposableObserver<Boolean> {
        return object : DisposableObserver<Boolean>() {
            override fun onNext(t: Boolean) {
                // The toast uses the producto field as it stands when the answer arrives.
                viewInterface.displayMsgToast(
                    R.string
                        .producto_anadido,": $producto")
            }
            override fun onError(e: Throwable) {
                viewInterface.displayMsgSnack(R.string.grabado_ko)
            }
            override fun onComplete() {

            }
        }
    }

    /**
     * Every argument is copied into a field before the request is built, because the observable
     * and the observer read fields, not parameters. This runs either directly with a known id or
     * from the NuevoIdDetalle flow with a fresh one.
     */
    override fun grabarDetalle(id_detalle:String,lista:String,producto:String,cantidad:String,idTienda:String,id_categoria:String,imagen:String) {
        id_tienda=idTienda
        this.id_detalle=id_detalle
        id_lista=lista
        this.producto=producto
        this.cantidad=cantidad
        categoria=id_categoria
        this.imagen=imagen
        val disposable: Disposable = getGrabarDetalleRemoteObservable().subscribeOn(Schedulers.io()).observeOn(
            AndroidSchedulers.mainThread()
        ).subscribeWith(getGrabarDetalleRemoteObserver())
        this.compositeDisposable.add(disposable)
    }

    ////////////////////////////////////////////// NUEVO ID DETALLE////////////////////////////////////////////////////////////////////////////////////////////
// Llamada al rest
    private fun getNuevoIdRemoteObservable(): Observable<String> {
        // Asks RemoteDataSource for a new key under Detalles.
        return remoteDataSource.nuevoId("Detalles")
    }

    // respuesta del rest
    private fun getNuevoIdRemoteObserver(): DisposableObserver<String> {
        return object : DisposableObserver<String>() {
            override fun onNext(id_nuevo: String) {
                // The new id is kept in id_detalle, and the detail is saved with the fields stored
                // by NuevoIdDetalle.
                id_detalle = id_nuevo
                grabarDetalle(id_detalle,id_lista,producto,cantidad,id_tienda,categoria,imagen)
            }
            override fun onError(e: Throwable) {
                viewInterface.displayMsgSnack(R.string.grabado_ko)
            }

            override fun onComplete() {

            }

        }
    }

    // Obtengo un nuevo id de detalle y después lo grabo
    override fun NuevoIdDetalle(lista:String,producto:String,cantidad:String,idTienda:String,idCategoria:String,imagen:String) {
        // Only stores the fields and asks for an id; the save starts in the observer once the id
        // arrives, so these fields must stay unchanged until then. If the id request fails,
        // grabado_ko is shown and nothing is saved.
        id_tienda=idTienda
        id_lista=lista
        this.producto=producto
        this.cantidad=cantidad
        this.categoria=idCategoria
        this.imagen=imagen
        val disposable: Disposable = getNuevoIdRemoteObservable().subscribeOn(Schedulers.io()).observeOn(
            AndroidSchedulers.mainThread()
        ).subscribeWith(getNuevoIdRemoteObserver())
        this.compositeDisposable.add(disposable)
    }

    ////////////////////////////////////////////// LEER 1 LISTA ////////////////////////////////////////////////////////////////////////////////////////////////1
    // Llamada al rest
    private fun getBuscarListaRemoteObservable(): Observable<DataSnapshot> {
        return remoteDataSource.BusquedaSimple("Listas",id_lista,"id")
    }

    // respuesta del rest
    private fun getBuscarListaRemoteObserver(): DisposableObserver<DataSnapshot> {
        return object : DisposableObserver<DataSnapshot>() {
            override fun onNext(dataSnapshot: DataSnapshot) { // existe la lista si / no
                if (dataSnapshot.exists()) {
                    run {
                        for (postSnapshot in dataSnapshot.children) {
                            // For each matching child these fields are overwritten and a store
                            // lookup is started, so with several children the last one's values
                            // remain. A missing child value becomes the text "null" through
                            // toString().
                            id_tienda = postSnapshot.child("tienda").value.toString()
                            viewInterface.editores = postSnapshot.child("editores").value.toString()
                            viewInterface.idTienda = postSnapshot.child("tienda").value.toString()
                            nombre_tienda = postSnapshot.child("nombre").value.toString()
                            imagen_lista = postSnapshot.child("imagen").value.toString()
                            buscarTienda(id_tienda)
                        }
                    }
                }else {// no existe la lista
                    // A missing list sends the user back to the list screen and ends the chain.
                    viewInterface.irAListas()
                }
            }
            override fun onError(e: Throwable) {
                viewInterface.displayMsgSnack(R.string.grabado_ko)
            }

            override fun onComplete() {

            }

        }
    }

    // Llamada funcinal y recogida de datos del repositorio
    override fun buscarLista(id_list:String) {
         // Entry point of the load chain. Only the list id is needed, because the store id comes
         // from the list record.
         id_lista=id_list
        val disposable: Disposable = getBuscarListaRemoteObservable().subscribeOn(Schedulers.io()).observeOn(
            AndroidSchedulers.mainThread()
        ).subscribeWith(getBuscarListaRemoteObserver())
        this.compositeDisposable.add(disposable)
    }



    ////////////////////////////////////////////// LEER 1 TIENDA ////////////////////////////////////////////////////////////////////////////////////////////////1
    // Llamada al rest
    private fun getBuscarTiendaRemoteObservable(): Observable<DataSnapshot> {
        // Reads the Tiendas record whose "id" equals id_tienda.
        return remoteDataSource.BusquedaSimple("Tiendas",id_tienda,"id")
    }

    // respuesta del rest
    private fun getBuscarTiendaRemoteObserver(): DisposableObserver<DataSnapshot> {
        return object : DisposableObserver<DataSnapshot>() {
            override fun onNext(dataSnapshot: DataSnapshot) { // existe la tienda si / no
                // If the store record is missing, nothing more loads and no message is shown: the
                // route, list data and details are not read.
                if (dataSnapshot.exists()) {
                    run {
                        for (postSnapshot in dataSnapshot.children) {
                            viewInterface.imagenTienda(postSnapshot.child("imagen").value.toString())
                            // buscarRuta receives the same id_tienda and stores it again before
                            // the route query.
                            buscarRuta(id_tienda)
                        }
                    }
                }
            }
            override fun onError(e: Throwable) {
                viewInterface.displayMsgSnack(R.string.grabado_ko)
            }
            override fun onComplete() {

            }

        }
    }

    // Llamada funcinal y recogida de datos del repositorio
    override fun buscarTienda(id_tien:String) {
        id_tienda=id_tien
        val disposable: Disposable = getBuscarTiendaRemoteObservable().subscribeOn(Schedulers.io()).observeOn(
            AndroidSchedulers.mainThread()
        ).subscribeWith(getBuscarTiendaRemoteObserver())
        this.compositeDisposable.add(disposable)
    }



////////////////////////////////////////////// BUSCAR IMAGEN DEL PRODUCTO ////////////////////////////////////////////////////////////////////////////////////////////////

    // Llamada al rest
    private fun getBuscarImagenProductoRemoteObservable(): Observable<String> {
        // Looks up the image of the product named nom_producto.
        return remoteDataSource.devuelveImagen("Productos",nom_producto)
    }

    // respuesta del rest
    private fun getBuscarImagenProductoRemoteObserver(imageView: ImageView, progressBar: ProgressBar): DisposableObserver<String> {
        return object : DisposableObserver<String>() {
            override fun onNext(imagen: String) { // existe en la BBDD la imagen o no
                // Uses the ImageView and ProgressBar of the buscarImagenProducto call that asked,
                // so answers that arrive after later calls still reach their own row.
                viewInterface.ImagenProducto(imagen,imageView,progressBar)
            }
            /**
             * Errors are ignored, so the row's ImageView and ProgressBar stay as they were.
             */
            override fun onError(e: Throwable) {

            }

            override fun onComplete() {

            }

        }
    }

    // Llamada funcinal y recogida de datos del repositorio
    override fun buscarImagenProducto(producto:String,mImageView: ImageView, mProgress: ProgressBar) {
        // nom_producto is read as soon as the observable is built, so overlapping calls each query
        // their own name.
        nom_producto=producto
        val disposable: Disposable = getBuscarImagenProductoRemoteObservable().subscribeOn(Schedulers.io()).observeOn(
            AndroidSchedulers.mainThread()
        ).subscribeWith(getBuscarImagenProductoRemoteObserver(mImageView, mProgress))
        this.compositeDisposable.add(disposable)
    }

////////////////////////////////////////////// LEER PRODUCTOS ////////////////////////////////////////////////////////////////////////////////////////////////
// Llamada al rest
    private fun getProductosObservable(): Observable<DataSnapshot> {
        return remoteDataSource.BusquedaSimple("Productos","","")
    }

    // Respuesta del rest
    private fun getProductosRemoteObserver(): DisposableObserver<DataSnapshot> {
        return object : DisposableObserver<DataSnapshot>() {
            /**
             * The list lives in the observer. It starts empty for each leerProductos call, but if
             * the same subscription emits again, new items are added after the old ones.
             */
            val productoList = mutableListOf<ProductoItem>()
            override fun onNext(datos: DataSnapshot) {
                for (postSnapshot in datos.children) {
                    // !! requires every child to map to a ProductoItem; a child that maps to null
                    // throws here.
                    postSnapshot.getValue<ProductoItem>(ProductoItem::class.java)!!.let {
                        productoList.add(
                            it
                        )
                    }
                }
                // Nothing is sent to the view when there are no products, so the view keeps any
                // list it showed before.
                if(productoList.isNotEmpty()) {
                    viewInterface.displayProductoList(productoList.map{it})// se pasa la lista como solo Lectura
                }
            }
            override fun onError(e: Throwable) {
                viewInterface.displayMsgSnack(R.string.leido_ko)
            }
            override fun onComplete() {

            }
        }
    }

    // Llamada funcinal y recogida de datos
    override fun leerProductos() {
        val disposable: Disposable = getProductosObservable().subscribeOn(Schedulers.io()).observeOn(
            AndroidSchedulers.mainThread()
        ).subscribeWith(getProductosRemoteObserver())
        this.compositeDisposable.add(disposable)
    }



    ////////////////////////////////////////////// COMPARTIR ////////////////////////////////////
    override fun compartirLista( usuario:String, editores:String) {
        // Three cases follow. A user already in editores, other than the current user, gets
        // usuario_ya_compartido. Any other user is checked for existence and then added. The
        // current user gets error_email_propio, and viewInterface.compartir() is called. Example:
        // editores "u1|u2" and usuario "u2" hit the first case.
        this.editores=editores
       // buscar si ya está
       if(editores.split("|").contains(usuario) && usuario!=MyApplication.usuarioActual) {
            viewInterface.displayMsgToast(R.string.usuario_ya_compartido, usuario)
        }else if(usuario!=MyApplication.usuarioActual){ // se añade para mas tarde
            email_compartir = usuario
            buscarExiste();
        }else{ // no te puedes autocomentir
           viewInterface.displayMsgToast(R.string.error_email_propio,"")
            viewInterface.compartir()
        }
    }

    ////////////////////////////////////////////// BUSCAR SI EXISTE UN USUARIO ////////////////////////////////////////////////////////////////////////////////
    private fun getBuscarUsuarioObservable(): Observable<Boolean> {
        // Checks whether a Usuarios record has "email" equal to email_compartir.
        return remoteDataSource.existeSiNo("Usuarios",email_compartir,"email")
    }

    // respuesta del rest
    private fun getBuscarUsuarioObserver(): DisposableObserver<Boolean> {
        return object : DisposableObserver<Boolean>() {
            override fun onNext(existe: Boolean) {
                if(existe) { // el usuario existe
                    // Saves with id_lista, id_tienda and editores as earlier calls stored them, so
                    // the list must have been loaded and compartirLista called first.
                    grabarCompartirLista(id_lista, id_tienda, editores)
                }else{
                    viewInterface.displayMsgToast(R.string.usuario_no_existe,"")
                }
            }
            override fun onComplete() {
            }
            /**
             * Errors end the share with no message.
             */
            override fun onError(e: Throwable) {
            }
        }
    }

    // Llamada funcinal y recogida de datos del repositorio
    override fun buscarExiste(){
        // Reads email_compartir, so compartirLista must have stored it first.
        val disposable: Disposable = getBuscarUsuarioObservable().subscribeOn(Schedulers.io()).observeOn(
            AndroidSchedulers.mainThread()
        ).subscribeWith(getBuscarUsuarioObserver())
        this.compositeDisposable.add(disposable)
    }


    ////////////////////////////////////////////// GRABAR LISTA ////////////////////////////////////////////////////////////////////////////////////
    // Llamada al rest
    private fun getGrabarListaRemoteObservable(): Observable<Boolean> {
        // Rewrites the list record from the stored fields. nombre_tienda and imagen_lista come from
        // the list's "nombre" and "imagen" read in buscarLista, so that load must have run first.
        return remoteDataSource.grabarLista(id_lista,nombre_tienda,editores,id_tienda,imagen_lista)
    }

    // respuesta del rest
    private fun getGrabarListaRemoteObserver(): DisposableObserver<Boolean> {
        return object : DisposableObserver<Boolean>() {
            override fun onNext(t: Boolean) {
                viewInterface.displayMsgSnack(R.string.compartirda_exito)
            }
            override fun onError(e: Throwable) {
                viewInterface.displayMsgToast(R.string.grabado_ko,"")
            }
            override fun onComplete() {

            }

        }
    }

    /**
     * Appends email_compartir to editores with a "|" separator, so "u1|u2" plus "u3" gives
     * "u1|u2|u3". The view gets the new text before the save and keeps it if the save fails.
     */
    override fun grabarCompartirLista(id:String, tien:String, editores:String) {
        id_lista=id
        id_tienda=tien
        this.editores=editores+"|"+email_compartir // edito objeto
        viewInterface.editores = this.editores // visulaizo objeto
        val disposable: Disposable = getGrabarListaRemoteObservable().subscribeOn(Schedulers.io()).observeOn(
            AndroidSchedulers.mainThread()
        ).subscribeWith(getGrabarListaRemoteObserver())
        this.compositeDisposable.add(disposable)
    }


////////////////////////////////////////////// LEER CATEGORIAS ////////////////////////////////////////////////////////////////////////////////////////////////
// Llamada al rest
    private fun getCategoriasObservable(): Observable<DataSnapshot> {
        return remoteDataSource.BusquedaSimple("Categorias","","")
    }

    // Respuesta del rest
    private fun getCategoriasRemoteObserver(): DisposableObserver<DataSnapshot> {
        return object : DisposableObserver<DataSnapshot>() {
            val categoriaList = mutableListOf<CategoriaItem>()
            override fun onNext(datos: DataSnapshot) {
                for (postSnapshot in datos.children) {
                    // !! requires every child to map to a CategoriaItem.
                    postSnapshot.getValue<CategoriaItem>(CategoriaItem::class.java)!!.let {
                        categoriaList.add(
                            it
                        )
                    }
                }
                // Categories reach the spinner sorted by nombre, and only when at least one
                // exists. Read errors are ignored.
                if(categoriaList.isNotEmpty()) {
                    val filteredlist = categoriaList.filterNotNull()
                    val finalList = mutableListOf<CategoriaItem>()
                    finalList.addAll(filteredlist.sortedBy { it.nombre })
                    viewInterface.displayCategoriaSpin(finalList)
                }
            }

            override fun onError(e: Throwable) {
            }

            override fun onComplete() {
            }
        }
    }

    // Llamada funcinal y recogida de datos
    override fun leerCategoriasList() {
        val disposable: Disposable = getCategoriasObservable().subscribeOn(Schedulers.io()).observeOn(
            AndroidSchedulers.mainThread()
        ).subscribeWith(getCategoriasRemoteObserver())
        this.compositeDisposable.add(disposable)
    }

    ////////////////////////////////////////////// NUEVO ID PRODUCTO ////////////////////////////////////////////////////////////////////////////////////

    // Llamada al rest
    private fun getNuevoIdProductoRemoteObservable(): Observable<String> {
        // Asks RemoteDataSource for a new key under Productos.
        return remoteDataSource.nuevoId("Productos")
    }

    // respuesta del rest
    private fun getNuevoIdProductoRemoteObserver(): DisposableObserver<String> {
        return object : DisposableObserver<String>() {
            override fun onNext(id_nuevo: String) {
                // Saves the product with the fresh id and the fields stored by buscarProducto,
                // which are read now, when the id arrives.
                grabarProducto(id_nuevo,nom, imgn, edt, cat)
            }
            override fun onError(e: Throwable) {
                viewInterface.displayMsgToast(R.string.grabado_ko,"")
            }

            override fun onComplete() {
            }
        }
    }
    /**
     * This method has no override, so it is not a DetallesContract member. The flow reaches it
     * from getBuscarProductoRemoteObserver when the product is new.
     */
    fun NuevoIdproducto(){
        val disposable: Disposable = getNuevoIdProductoRemoteObservable().subscribeOn(Schedulers.io()).observeOn(
            AndroidSchedulers.mainThread()
        ).subscribeWith(getNuevoIdProductoRemoteObserver())
    compositeDisposable.add(disposable)
    }

    /////////////////////////////////////// GRABAR PRODUCTO ////////////////////////////////////////////////////////////////////////////////////////////////1
    // Llamada al rest
    private fun getGrabarProductoRemoteObservable(): Observable<Boolean> {
        return remoteDataSource.grabarProducto(id_producto,nom, imgn, edt, cat)
    }

    // respuesta del rest
    private fun getGrabarProductoRemoteObserver(): DisposableObserver<Boolean> {
        return object : DisposableObserver<Boolean>() {
            override fun onNext(t: Boolean) {
                // Only a true answer counts as saved: it shows grabado_ok and asks the view to add
                // the product as a detail with the stored name, category and image. A false answer
                // shows grabado_ko, the same message as an error.
                if(t) {
                    viewInterface.displayMsgToast(R.string.grabado_ok,"")
                    viewInterface.anadirDetalle(nom, cat, imgn)
                }else{
                    viewInterface.displayMsgToast(R.string.grabado_ko,"")
                }
            }
            override fun onError(e: Throwable) {
                viewInterface.displayMsgToast(R.string.grabado_ko,"")
            }

            override fun onComplete() {

            }

        }
    }

    override fun grabarProducto(id:String, nombre:String, imagen:String?, editores:String?, categoria:String) {
        id_producto=id
        // capitalize(Locale.ROOT) uppercases only the first character, so "leche" is stored as
        // "Leche". Applying it again to a name that came from buscarProducto changes nothing.
        nom=nombre.capitalize(Locale.ROOT)
        // imagen and editores may be null; toString() then stores the text "null".
        imgn= imagen.toString()
        edt= editores.toString()
        cat=categoria
        val disposable: Disposable = getGrabarProductoRemoteObservable().subscribeOn(Schedulers.io()).observeOn(
            AndroidSchedulers.mainThread()
        ).subscribeWith(getGrabarProductoRemoteObserver())
        this.compositeDisposable.add(disposable)
    }

    // Llamada al rest
    private fun getBuscarProductoRemoteObservable(): Observable<Boolean> {
        // Checks for a Productos record whose "nombre" equals the capitalised name, so the check
        // uses the same spelling that grabarProducto stores.
        return remoteDataSource.existeSiNo("Productos",nom,"nombre")
    }

    // respuesta del rest
    private fun getBuscarProductoRemoteObserver(): DisposableObserver<Boolean> {
        return object : DisposableObserver<Boolean>() {
            override fun onNext(existe: Boolean) {
                // When the product already exists, nothing happens: no message and no
                // anadirDetalle call.
                if(!existe) { // no existe en la BBDD el producto -> lo grabo
                NuevoIdproducto()
                }
            }

            override fun onError(e: Throwable) {
                viewInterface.displayMsgToast(R.string.grabado_ko,"")
            }

            override fun onComplete() {

            }

        }
    }
    /**
     * First step of adding a product: the fields are stored, existence is checked, a new id is
     * fetched, and grabarProducto saves the product. The id argument is stored here but is
     * replaced by the fresh id before saving.
     */
    override fun buscarProducto(id:String, nombre:String, imagen:String?, editores:String?, categoria:String) {
        id_producto=id
        nom=nombre.capitalize(Locale.ROOT)
        imgn=imagen.toString()
        edt=editores.toString()
        cat=categoria
        val disposable: Disposable = getBuscarProductoRemoteObservable().subscribeOn(Schedulers.io()).observeOn(
            AndroidSchedulers.mainThread()
        ).subscribeWith(getBuscarProductoRemoteObserver())
        this.compositeDisposable.add(disposable)
    }

}
