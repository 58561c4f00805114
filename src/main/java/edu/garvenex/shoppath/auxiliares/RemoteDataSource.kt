/*
 * Wraps the Firebase Realtime Database in RxJava Observables for writing, deleting and querying
 * the app's top-level nodes, plus a network check. Each grabar method builds a model object and
 * writes it under a fixed node, keyed by the given id, through databaseRef. The query methods work
 * on a table reference from database and report results through onNext. None of the streams calls
 * onComplete, so subscribers see values but never completion. grabarUsuario sets
 * MyApplication.usuarioActual, and existeSiNo compares editors against it, so the user must be
 * saved before editor checks mean anything.
 */
package edu.garvenex.shoppath.auxiliares

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import edu.garvenex.shoppath.models.CategoriaItem
import edu.garvenex.shoppath.models.DetallesItem
import edu.garvenex.shoppath.models.ListaItem
import edu.garvenex.shoppath.models.ProductoItem
import edu.garvenex.shoppath.models.RutaItem
import edu.garvenex.shoppath.models.TiendaItem
import edu.garvenex.shoppath.models.UsuarioItem
import io.reactivex.Observable
import java.util.Locale

/**
 * Both references are created once per instance in init and are never reassigned.
 */
open class RemoteDataSource {

    /**
     * Used by the read and delete methods, which look up a table by name with getReference(tabla).
     */
    private var database: FirebaseDatabase
    /**
     * Root reference used by the grabar methods, which walk to a node with child(table).child(id).
     */
    private var databaseRef: DatabaseReference

    init {
        database = FirebaseDatabase.getInstance()
        databaseRef = Firebase.database.reference
    }

    //Funcion para grabar o actualizar un usuario
    open fun grabarUsuario(userId: String, nombre: String, email: String?, imagen: String?): Observable<Boolean> {

        var usuario = UsuarioItem(email?.lowercase(Locale.ROOT), nombre.capitalize(Locale.ROOT), imagen)
        // The email is kept exactly as passed in, not lowercased; a null email leaves the previous
        // current user in place.
        if (email != null) {
            MyApplication.usuarioActual = email
        }

        // The write starts on each subscription, not when this method is called. setValue replaces
        // the whole node, so any field the model lacks is removed from the database.
        return Observable.create { emit ->

            databaseRef
                .child("Usuarios")
                .child(userId)
                .setValue(usuario)
                .addOnSuccessListener { emit.onNext(true) }
                .addOnFailureListener { emit.onNext(false) }

        }

    }

    //Funcion para grabar o actualizar un detalle
    open fun grabarDetalles(id: String, id_lista: String, producto: String?, cantidad: String?, categoria: String?, imagen: String?): Observable<Boolean> {

        // Same write pattern as grabarUsuario, under "Detalles" keyed by id.
        var detalle = DetallesItem(id, id_lista, producto, cantidad, categoria, imagen)

        return Observable.create { emit ->

            databaseRef
                .child("Detalles")
                .child(id)
                .setValue(detalle)
                .addOnSuccessListener { emit.onNext(true) }
                .addOnFailureListener { emit.onNext(false) }

        }
    }

    //Funcion para grabar o actualizar una tienda
    open fun grabarTienda(id: String, nombre: String, imagen: String?, editores: String?): Observable<Boolean> {

        var tienda = TiendaItem(id, nombre, imagen, editores)

        return Observable.create { emit ->

            databaseRef
                .child("Tiendas")
                .child(id)
                .setValue(tienda)
                .addOnSuccessListener { emit.onNext(true) }
                .addOnFailureListener { emit.onNext(false) }

        }

    }

    //Funcion para grabar o actualizar una lista
    open fun grabarLista(id: String, nombre: String, editores: String, tienda: String, imagen: String): Observable<Boolean> {

        var lista = ListaItem(id, nombre, editores, tienda, imagen)

        return Observable.create { emit ->

            databaseRef
                .child("Listas")
                .child(id)
                .setValue(lista)
                .addOnSuccessListener { emit.onNext(true) }
                .addOnFailureListener { emit.onNext(false) }

        }

    }

    //Funcion para grabar o actualizar una ruta
    open fun grabarRuta(id: String, usuario: String, tienda: String, orden: String): Observable<Boolean> {

        //id de la ruta: idtienda+idusuario sin puntos
        var idRuta=(tienda+usuario).replace(".","")
        var ruta = RutaItem(idRuta, usuario, tienda ,orden)

        return Observable.create { emit ->

            databaseRef
                .child("Rutas")
                .child(id)
                .setValue(ruta)
                .addOnSuccessListener { emit.onNext(true) }
                .addOnFailureListener { emit.onNext(false) }

        }

    }


    //Funcion para grabar o actualizar una categoria
    open fun grabarCategoria(id: String, nombre: String, imagen: String?, editores: String?): Observable<Boolean> {

        // Same write pattern under "Categorias"; editores is stored as passed and read later by
        // existeSiNo.
        var categoria = CategoriaItem(id, nombre, imagen, editores)

        return Observable.create { emit ->

            databaseRef
                .child("Categorias")
                .child(id)
                .setValue(categoria)
                .addOnSuccessListener { emit.onNext(true) }
                .addOnFailureListener { emit.onNext(false) }

        }
    }

    //Funcion para grabar o actualizar un producto
    open fun grabarProducto(id: String, nombre: String, imagen: String?, editores: String?, categoria: String): Observable<Boolean> {

        var producto = ProductoItem(id, nombre, imagen, editores, categoria)

        return Observable.create { emit ->

            databaseRef
                .child("Productos")
                .child(id)
                .setValue(producto)
                .addOnSuccessListener { emit.onNext(true) }
                .addOnFailureListener { emit.onNext(false) }

        }
    }


    //SISTEMA PARA LAS ACTIVITYS QUE BORRAR -
    //Funcion que detecta si hay coincidencias en la base de datos que puedan impedir el borrado o modificación de datos
    open fun existeSiNo(tabla: String, texto: String, path: String): Observable<Boolean>{

        // The query keeps only records whose child at path equals texto, and each table is then
        // judged by its own rule.
        var reference = database.getReference(tabla)
        return Observable.create { emit ->
            reference.orderByChild(path).equalTo(texto).addListenerForSingleValueEvent(object: ValueEventListener{
                override fun onDataChange(snapshot: DataSnapshot) {

                    // Stays false when the query matches nothing.
                    var valor: Boolean = false
                    if (snapshot.exists()) {
                        when(tabla) {
                                //en este caso de usuario se le avisa siempre
                            "Usuarios" -> {
                                // Any match in Usuarios is enough.
                                valor = true
                            }
                            "Rutas" -> {
                                // A route counts only if its id field also equals texto. For
                                // example, with path "tienda" and texto "3", a route whose tienda
                                // is "3" but whose id is "3ana@mailcom" does not count.
                                for (data in snapshot.children) {

                                    val idRuta = data.child("id")
                                    if (idRuta.value.toString() == texto) {

                                        valor = true
                                        break
                                    }
                                }
                            }
                            //en cualquier otro caso se busca si el usuario actual es editor o si el editor es sistema
                            else -> {
                                // There is no break here, so every matching record is checked, and
                                // a single qualifying one sets the result.
                                for (data in snapshot.children) {

                                    val editor= data.child("editores")
                                        // "sistema" counts anywhere in the snapshot's text; the
                                        // current user counts only as one of the "|"-separated
                                        // editors.
                                        if (editor.toString().indexOf("sistema") != -1 || editor.value.toString().split("|").contains(MyApplication.usuarioActual)) {
                                            valor = true
                                        }

                                    }
                                }
                            }
                    }
                    // Exactly one value is emitted per subscription, because the listener is
                    // single-shot.
                    emit.onNext(valor)
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    // A cancelled read gives the same false as "no match", so callers cannot tell
                    // the two apart.
                    emit.onNext(false)
                }
            })
        }
    }

    //Funcion para borrar
    open fun borrar(tabla: String, id: String): Observable<Boolean>{
        // The reference is resolved inside create, so each subscription deletes tabla/id again.
        return  Observable.create { emit ->

            var reference = database.getReference(tabla)
            reference.child(id).removeValue().addOnSuccessListener {
                emit.onNext(true)
            }.addOnFailureListener {
                emit.onNext(false)
            }
        }
    }

    //Remote grabid, necesario para nuevos registros
    open fun nuevoId(tabla: String): Observable<String> {
        // The next id is the last key plus one: the query sorts by key and keeps only the last.
        // Numeric keys sort as numbers, so keys "1", "2" and "10" give "11".
        val reference = database.getReference(tabla)

        return Observable.create { emit ->
            val query = reference.orderByKey().limitToLast(1)
            query.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {

                    if (snapshot.exists()) {
                        for (data in snapshot.children) {
                            // The loop runs at most once because of limitToLast(1). The last key
                            // must parse as an Int, or toInt throws.
                            data.key?.let { emit.onNext((it.toInt() + 1).toString()) }
                        }
                    } else {
                        // An empty or missing table starts numbering at "1".
                        emit.onNext("1")
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    // The "!" marks a cancelled read; callers must check for it before using the
                    // value as an id.
                    emit.onNext("!")
                }
            })
        }
    }


    //Funciones OBSERVABLES--------------------------------------------------------------------------------------------------------
    open fun BusquedaSimple(tabla: String, texto: String, path: String): Observable<DataSnapshot> {

        var reference = database.getReference(tabla)

        return Observable.create { emit ->

            var querry = if (path != "") reference.orderByChild(path).equalTo(texto) else reference
            querry.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // The snapshot is emitted even when nothing matched; callers check exists() or
                    // iterate its children.
                    emit.onNext(snapshot)
                }

                // A refused read reaches the subscriber as an error.
                override fun onCancelled(error: DatabaseError) {
                    emit.tryOnError(error.toException())
                }
            })
        }
    }

    open fun BusquedaMultiple(tabla: String, texto: String, path: String): Observable<DataSnapshot> {

        var reference = database.getReference(tabla)

        return Observable.create { emit ->

            var querry = if (path != "") reference.orderByChild(path).equalTo(texto) else reference
            // Unlike BusquedaSimple, this listener stays attached and emits a new snapshot every
            // time the matching data changes, until the subscriber disposes the stream.
            val listener = querry.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    emit.onNext(snapshot)
                }

                override fun onCancelled(error: DatabaseError) {
                    emit.tryOnError(error.toException())
                }
            })
            // Disposing the subscription detaches the listener. Without this, updates would keep
            // reaching an emitter nobody observes.
            emit.setCancellable { querry.removeEventListener(listener) }
        }
    }


        //Comprueba si hay conexion por datos moviles, wifi o ethernet
        @RequiresApi(Build.VERSION_CODES.M)
        fun isOnline(context: Context): Boolean {
            // activeNetwork needs API 23, which is why the method is marked for M.
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // The capabilities are null when there is no active network, and the method then
            // returns false.
            val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            if (capabilities != null) {
                when {
                    // Only the transport type is checked, not whether the network actually reaches
                    // the internet. Cellular is tested first, so its log line wins when several
                    // transports are present.
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                        Log.i("Internet", "NetworkCapabilities.TRANSPORT_CELLULAR")
                        return true
                    }
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                        Log.i("Internet", "NetworkCapabilities.TRANSPORT_WIFI")
                        return true
                    }
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> {
                        Log.i("Internet", "NetworkCapabilities.TRANSPORT_ETHERNET")
                        return true
                    }
                }
            }
            // Any other transport, such as a VPN-only or Bluetooth link, is treated as offline.
            return false
        }

    //Funcion que busca la imagen de la tabla (tabla) donde el nombre coincide con el parametro
    open fun devuelveImagen(tabla: String, nombre: String): Observable<String> {

        var reference = database.getReference(tabla)

        return Observable.create { emit ->

            val query = reference.orderByChild("nombre").equalTo(nombre)
            query.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {

                    var imagen: String = ""

                    if (snapshot.exists()) {

                        // Only "Productos" is handled; any other table emits an empty string even
                        // when records match.
                        when (tabla) {
                            "Productos" -> {
                                for (data in snapshot.children) {

                                    if (data.child("nombre").value.toString() == nombre) {

                                        val mImagen = data.child("imagen")

                                        // If the product has no imagen child, value is null and
                                        // toString() gives the text "null", not an empty string.
                                        imagen = mImagen.value.toString()
                                        break
                                    }
                                }
                            }
                        }



                    }
                    emit.onNext(imagen)
                }
                override fun onCancelled(databaseError: DatabaseError) {
                    // A cancelled read emits the same empty string as "not found".
                    emit.onNext("")
                }
            })
        }
    }
}
