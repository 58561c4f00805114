package edu.garvenex.shoppath.auxiliares

//Cambios en los View Holder por mover/eliminar
interface ItemTouchHelperViewHolder {
    //Llamado cuando el ItemTouchHelper primero registra un elemento para seleccionar
    fun onItemSelected()
    //Llamado cuando el ItemTouchHelper ha terminado con el elemento seleccionado
    fun onItemClear()
}
