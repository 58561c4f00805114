/*
 * Groups two interfaces for a product screen: one takes product fields plus load and save
 * requests, the other offers display, image and return operations.
 */
package edu.garvenex.shoppath.views.productos.producto

import android.widget.ImageView
import edu.garvenex.shoppath.models.CategoriaItem
import edu.garvenex.shoppath.models.ProductoItem

class ProductoContract {
    interface PresenterInterface {
        fun leerCategoriasList()
        /**
         * Takes the same fields as grabarProducto plus the editando flag; imagen and editores may
         * be null.
         */
        fun buscarProducto(id: String, nombre: String, imagen: String?, editores: String?,  categoria: String, editando: Boolean)
        fun grabarProducto(id: String, nombre: String, imagen: String?, editores: String?, categoria: String)
        fun NuevoIdproducto()
        fun leerProducto(id: String)
        /**
         * Here editores is non-null and an ImageView is passed in.
         */
        fun setRemoteImage(id: String, nombre: String, ubicacion: String, editores: String, imgv: ImageView)
    }
    /**
     * Interfaz del Vista
     */
    interface ViewInterface{
        fun displayCategoriaSpin(categoriaList: List<CategoriaItem>?)
        fun displayProducto(producto : ProductoItem)
        /**
         * Messages are identified by an Int, not text.
         */
        fun displayError(id_message : Int)
        fun displayMsg(id_message : Int)
        fun volver()
        fun asignaImagen(t: android.net.Uri)
    }
}
