package edu.garvenex.shoppath.auxiliares

//Gestionar la pulsación del botón "atrás"
interface IOnBackPressed {
    /**
     * Implementers report through the result whether they handled the press.
     */
    fun onBackPressed() : Boolean   //Método que devuelve booleano para indicar si ha vuelto hacia atras o no
}
