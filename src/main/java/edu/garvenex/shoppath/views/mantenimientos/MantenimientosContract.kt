/*
 * Declares the maintenance screen's contract: the presenter reads the shop list, and the view puts
 * those shops into a spinner.
 */
package edu.garvenex.shoppath.views.mantenimientos

import edu.garvenex.shoppath.models.TiendaItem

class MantenimientosContract {
    interface PresenterInterface{
        fun leerTiendasList()
    }

    interface ViewInterface{
        fun displayTiendaSpin(tiendaList: List<TiendaItem?>)
    }
}
