/*
 * Declares the presenter and view contracts for a screen that shows ListaItem lists, messages by
 * resource id and a progress state.
 */
package edu.garvenex.shoppath.views.listas.listasLista

import edu.garvenex.shoppath.models.ListaItem

class ListasListaContract {
    interface PresenterInterface {
        fun leerListas()
        fun stop()
    }

    interface ViewInterface {
        fun displayListaList(listaList: List<ListaItem>)
        fun displayMsg(msgId: Int)
        var Lista: List<ListaItem>
        fun ProgressBar(siNo:Boolean)
    }
}
