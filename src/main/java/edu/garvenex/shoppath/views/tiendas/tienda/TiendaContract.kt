/*
 * Shop screen contract: the presenter reads, saves and searches shops, assigns ids, saves routes
 * and sets images. The view shows a shop, messages and errors by resource id and an image Uri, and
 * it navigates back or to category ordering.
 */
package edu.garvenex.shoppath.views.tiendas.tienda

import android.widget.ImageView

import edu.garvenex.shoppath.models.TiendaItem

/**
 * Clase contenedora de las interfaces View y Presenter
 */
class TiendaContract {
    interface ViewInterface{
        fun displayTienda(tienda: TiendaItem)
        fun displayMsg(i: Int, anex: String)
        fun displayError(id_message: Int)
        fun volver()
        fun abrirOrdenCategorias()
        fun asignaImagen(t: android.net.Uri)
    }

    interface PresenterInterface{
        fun leerTienda(id: String)
        fun grabarTienda(id: String, nombre: String, imagen: String, editores: String?)
        fun buscar(id: String, nombre: String, imagen: String, editores: String?, tiendaRuta: String, editn: Boolean)
        fun NuevoIdtienda()
        fun grabarNuevoIdRuta(id: String)
        fun grabarRuta(id: String)
        fun setRemoteImage(id: String, nombre: String, ubi: String, edi: String, img: ImageView)
    }
}
