/*
 * Declares the pair of interfaces through which the category list presenter is driven by its view
 * and reports progress, category lists and messages back to it.
 */
package edu.garvenex.shoppath.views.categorias.categoriasLista

import edu.garvenex.shoppath.models.CategoriaItem

class CategoriasListaContract {

    interface PresenterInterface {
        fun leerCategoriasList()
        fun stop()
    }

    interface ViewInterface {
        fun ProgressBar(siNo: Boolean)
        fun displayCategoriaList(categoriaList: List<CategoriaItem>)
        fun displayMsg(msgId: Int)
        var Lista: List<CategoriaItem>

    }
 }
