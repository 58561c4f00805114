/*
 * Pairs the product list screen's presenter, which reads products and stops, with its view, which
 * shows progress, products and message resources and holds the list.
 */
package edu.garvenex.shoppath.views.productos.productosLista

import edu.garvenex.shoppath.models.ProductoItem

class ProductosListaContract {

    interface PresenterInterface {
        fun leerProductos()
        fun stop()
    }

    interface ViewInterface {
        fun ProgressBar(siNo: Boolean)
        fun displayProductoList(productoList: List<ProductoItem>)
        fun displayMsg(msgId: Int)
        var Lista: List<ProductoItem>
    }
}
