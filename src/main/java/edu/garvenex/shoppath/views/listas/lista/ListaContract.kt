/*
 * Declares the view and presenter interfaces for creating or editing one list. Presenter calls
 * take plain String fields plus a tienda id. The view receives shops for a spinner, a loaded
 * ListaItem, and messages or errors identified by Int ids.
 */
package edu.garvenex.shoppath.views.listas.lista

import edu.garvenex.shoppath.models.ListaItem
import edu.garvenex.shoppath.models.TiendaItem

/**
 * Clase contenedora de las interfaces View y Presenter
 */
class ListaContract {
    interface ViewInterface{
        fun displayMsg(id: Int, text:String)
        fun displayTiendaSpin(tiendaList: List<TiendaItem?>)
        fun displayLista(lista: ListaItem)
        fun displayError(id_message: Int)
        fun volver()
    }

    interface PresenterInterface{
        fun NuevoIdLista()
        fun leerTiendasList()
        fun grabarLista(id: String, nombre: String, editores: String, tienda: String, imagen: String)
        fun leerLista(id: String)
        /**
         * Unlike grabarLista, this also takes path, texto and the editando flag.
         */
        fun buscarLista(id: String, nombre: String,
                        editores:String, tienda: String, path: String,
                        texto: String, editando: Boolean, imagen: String)
    }
}
