/*
 * Declares the pair of interfaces that split the list-detail screen between a view and a
 * presenter. The presenter side takes String ids for lists, shops, products and categories and
 * offers read, save, search, share and delete operations. The view side receives results through
 * display callbacks and Toast or Snackbar messages. The view also holds mutable state (a Firebase
 * DataSnapshot, detail and product lists, idTienda and editores), so implementations share data
 * through these properties as well as through calls.
 */
package edu.garvenex.shoppath.views.listas.detalle

import android.widget.ImageView
import android.widget.ProgressBar
import com.google.firebase.database.DataSnapshot
import edu.garvenex.shoppath.models.CategoriaItem
import edu.garvenex.shoppath.models.DetallesItem
import edu.garvenex.shoppath.models.ProductoItem

/**
 * Clase contenedora de las interfaces View y Presenter
 */
class DetallesContract {
    interface ViewInterface {
        fun displayMsgToast(msgId: Int, txt:String)
        fun displayMsgSnack(msgId: Int)
        fun ProgressBar(siNo: Boolean)
        /**
         * Every property here is declared var, so an implementation must supply both a getter and
         * a setter.
         */
        var DatosLista: DataSnapshot
        var ListaDetalles: List<DetallesItem>
        var ListaProductos: List<ProductoItem>
        var idTienda: String
        var editores: String
        fun listaVacia()
        fun anadirDetalle(producto: String, categoria: String, img: String)
        fun displayDetalleList(detalleList: List<DetallesItem>)
        fun displayProductoList(productoList: List<ProductoItem>)
        fun displayCategoriaSpin(categoriaList: List<CategoriaItem?>)
        fun ImagenProducto(imagen: String, imgv: ImageView, progres: ProgressBar)
        fun imagenTienda(imgTienda: String)
        fun irAListas()
        fun compartir()
        fun asignaDatos(list: List<DetallesItem>)
    }
    interface PresenterInterface {
        fun leerDatosLista(id_list: String, id_tien: String)
        fun leerDetallesList(id_list: String, id_tien: String)
        fun NuevoIdDetalle(lista: String, producto: String, cantidad: String, idTienda: String, id_categoria: String, imagen: String)
        fun grabarDetalle(id_detalle: String, lista: String, producto: String, cantidad: String, idTienda: String, id_categoria: String, imagen: String)
        fun leerProductos()
        fun leerCategoriasList()
        /**
         * Same parameters as grabarProducto; imagen and editores are the only nullable arguments
         * in either.
         */
        fun buscarProducto(id: String, nombre: String, imagen: String?, editores: String?, categoria: String)
        fun grabarProducto(id: String, nombre: String, imagen: String?, editores: String?, categoria: String)
        fun buscarExiste()
        fun borrarDetalle(id: String)
        fun buscarTienda(id_tien: String)
        fun stop()
        fun compartirLista(usuario: String, editores: String)
        fun grabarCompartirLista(id: String, tien: String, editores: String)
        /**
         * Passes the view's own ImageView and ProgressBar in and returns nothing, so any image
         * result reaches the view through those widgets.
         */
        fun buscarImagenProducto(producto: String, mImageView: ImageView, mProgress: ProgressBar)
        fun buscarRuta(id_tien: String)
        fun buscarLista(id_list: String)
    }
}
