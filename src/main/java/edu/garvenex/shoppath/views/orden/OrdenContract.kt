/*
 * Pairs a view contract, which holds the order id and category list and shows data, progress and
 * messages, with a presenter contract that finds, loads and saves a store's route and is stopped
 * when done.
 */
package edu.garvenex.shoppath.views.orden

import edu.garvenex.shoppath.models.CategoriaItem

class OrdenContract {
    interface ViewInterface {

        var idOrden: String
        var Lista: MutableList<CategoriaItem>

        fun asignaDatos(list: MutableList<CategoriaItem>)
        fun ProgressBar(siNo: Boolean)
        fun displayMsg(msgId: Int)
        fun displayCategoriaList(categoriaList: MutableList<CategoriaItem>, idOrden: String)
    }
    interface PresenterInterface {
        fun buscarExiste(tienda: String)
        fun grabarRuta(id: String, tien: String, ruta: List<CategoriaItem>?)
        fun grabarNuevoIdRuta(id: String)
        fun leerCategoriasList(id_tienda: String)
        fun buscarRuta(id_tienda: String)
        fun stop()
    }
}
