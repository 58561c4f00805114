/*
 * Pairs the shop list screen's presenter, which reads shops and stops, with its view, which shows
 * progress, shops and message resources and holds the list.
 */
package edu.garvenex.shoppath.views.tiendas.tiendasLista

import edu.garvenex.shoppath.models.TiendaItem

class TiendasListaContract {

    interface PresenterInterface {
        fun leerTiendas()
        fun stop()
    }

    interface ViewInterface {
        fun ProgressBar(siNo: Boolean)
        fun displayTiendaList(tiendaList: List<TiendaItem>)
        fun displayMsg(msgId: Int)
        var Lista: List<TiendaItem>
    }
}
