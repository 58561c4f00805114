/*
 * Defines the pair of interfaces through which the category screen's view and presenter talk to
 * each other. The view gets display, navigation and image callbacks, and the presenter exposes
 * read, save, search and upload operations.
 */
package edu.garvenex.shoppath.views.categorias.categoria

import android.net.Uri
import android.widget.ImageView

import edu.garvenex.shoppath.models.CategoriaItem

class CategoriaContract {
    interface ViewInterface{
        fun displayCategoria(categoria: CategoriaItem)
        fun displayMsg(id_message: Int)
        fun displayError(id_message: Int)
        fun volver()
        fun asignaImagen(t: Uri)
    }

    interface PresenterInterface{
        fun leerCategoria(id: String)
        /**
         * imagen and editores may be null here and in buscarCategoria, while grabarImagen requires
         * both location and editores.
         */
        fun grabarCategoria(id: String, nombre: String, imagen: String?, editores: String?)
        fun grabarImagen(id: String, nombre:String, ubicacion: String, editores: String, imgv: ImageView)
        fun nuevoIdCategoria()
        fun buscarCategoria(id: String, nombre: String, imagen: String?, editores: String?, editando: Boolean)
    }
}
