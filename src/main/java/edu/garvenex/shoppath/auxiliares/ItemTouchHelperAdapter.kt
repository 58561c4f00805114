package edu.garvenex.shoppath.auxiliares

//Mover elementos y eliminar
interface ItemTouchHelperAdapter {
    //Llamado cuando el elemento ha sido movido
    fun onItemMove(fromPosition: Int, toPosition: Int)

    //Llamado cuando el elemento ha sido descartado
    fun onItemDismiss(position: Int)
}
