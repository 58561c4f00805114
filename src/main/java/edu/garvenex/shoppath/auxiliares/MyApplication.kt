package edu.garvenex.shoppath.auxiliares

import android.app.Application

//Clase Aplication para tener algunas variables globales como el usuario actual, etc.
class MyApplication : Application() {
    //Variables necesarias
    companion object {
        //Indica si se está arrancando la aplicación
        var arrancando: Boolean = true
        //Usuario de la aplicación logado actualmente, vacío por defecto
        var usuarioActual: String = ""
        //Pantalla que se esta consultando
        var pantallaActual: String = ""
        //Id de la lista que se ha elegido
        var listaActual: String = ""
    }
}
