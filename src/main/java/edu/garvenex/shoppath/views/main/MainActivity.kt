package edu.garvenex.shoppath.views.main

import android.animation.Animator
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentTransaction

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import com.squareup.picasso.Picasso

import edu.garvenex.shoppath.R
import edu.garvenex.shoppath.auxiliares.CircleTransform
import edu.garvenex.shoppath.auxiliares.IOnBackPressed
import edu.garvenex.shoppath.auxiliares.MyApplication
import edu.garvenex.shoppath.auxiliares.RemoteDataSource
import edu.garvenex.shoppath.models.UsuarioItem
import edu.garvenex.shoppath.presenters.MainPresenter
import edu.garvenex.shoppath.views.acercaDe.AcercaDeFragment
import edu.garvenex.shoppath.views.listas.detalle.DetallesFragment
import edu.garvenex.shoppath.views.listas.listasLista.ListasListaFragment
import edu.garvenex.shoppath.views.login.LoginActivity
import edu.garvenex.shoppath.views.mantenimientos.MantenimientosFragment
import edu.garvenex.shoppath.views.usuario.UsuarioFragment

import kotlinx.android.synthetic.main.main_activity.*

class MainActivity : AppCompatActivity(), MainContract.ViewInterface, NavigationView.OnNavigationItemSelectedListener {
    lateinit var drawerLayout: DrawerLayout
    lateinit var navigationView: NavigationView
    lateinit var mAdView: AdView

    lateinit var actionBarDrawerToggle : ActionBarDrawerToggle

    lateinit var fragmentTransaction: FragmentTransaction

    private var doubleBackToExitPressedOnce = false

    //Instancia al Presentador y la Vista
    private lateinit var mainPresenter: MainContract.PresenterInterface

    //Método para Lanzar la activity con un Bundle
    companion object {
        /**
         * These fields live in the companion and are shared by every instance. They outlive
         * activity recreation but are reset to these defaults if the process dies; onCreate then
         * reads them back from the launch intent's extras.
         */
        var user = ""
        var uriData: Uri? = null
        var nuevo = false
        var username = ""

        fun getLaunchIntent(from: Context, datos :Bundle) =
            Intent(from, MainActivity::class.java).apply {
                // NEW_TASK together with CLEAR_TASK makes this activity the only one in a fresh
                // task, so pressing back from here leaves the app instead of returning to the
                // login screen.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                // The user data is stored in companion fields, and kept as Intent extras for a
                // screen that the system restores in a new process. Building the intent is enough
                // to set the fields, even if the intent is never started. A missing key becomes
                // the text "null", because toString() is called on a null String?.
                putExtras(datos)
                user = datos.getString("Email").toString()
                uriData = Uri.parse(datos.getString("Foto"))
                username = datos.getString("Nombre").toString()
                nuevo = datos.getBoolean("Nuevo")
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        // A screen restored after the system ended the process finds the companion at its
        // defaults: the user's data is read back from the intent that launched it.
        if (MainActivity.user == "" && intent.hasExtra("Email")) getLaunchIntent(this, intent.extras!!)
        //Recogemos los datos guardados del arranque anterior
        val sharedPref = this.getSharedPreferences(
            "ULTIMA_LISTA", Context.MODE_PRIVATE)
        // "0" means no saved list. onCreate compares listaActual with "0" to choose the start
        // fragment, and logout writes "0" back.
        MyApplication.listaActual = sharedPref.getString("codigo","0").toString()
        //Creamos una instancia de RemoteDataSource
        val remoteDataSource = RemoteDataSource()
        //Establecemos el título principal de la pagina
        title = getString(R.string.app_name) + " - " + getString(R.string.lista_compra)
        //Establecemos la instancia del presentador con esta Activity y el repositorio
        //Se instancia un nuevo MainPresenter
        mainPresenter =
            MainPresenter(
                this,
                remoteDataSource
            )

        //Establecemos la cabecera de la vista
        setSupportActionBar(this.cabecera)
        //Establecemos el Drawer Layout
        drawerLayout = findViewById(R.id.drawer)
        //Hacemos referencia al Navigation View
        navigationView = findViewById(R.id.navigationView)
        navigationView.setNavigationItemSelectedListener(this)

        //Hacemos referencia al toggle
        actionBarDrawerToggle = ActionBarDrawerToggle(this, drawerLayout, cabecera, R.string.Abrir, R.string.Cerrar)
        //Enlazamos el toggle con el menú lateral
        drawerLayout.addDrawerListener(actionBarDrawerToggle)
        //Habilitar el abrir y cerrar el drawer
        actionBarDrawerToggle.isDrawerIndicatorEnabled = true
        //Enlazarlo con el estado del drawer
        actionBarDrawerToggle.syncState()

        //Referenciamos la cabecera del menú
        val headerView = navigationView.findViewById<NavigationView>(R.id.navigationView).getHeaderView(0)
        //Rellenamos el campo email de la cabecera
        var userText: TextView = headerView.findViewById(R.id.tx_Header_usuario)
        userText.text = MainActivity.user
        //Creamos la instancia del escuchador de los items del Menú Lateral
        navigationView.setNavigationItemSelectedListener(this)

        //Decirle a la Instancia de la aplicación el usuario que se ha logeado
        MyApplication.usuarioActual = MainActivity.user

        //Iniciar AdMob
        inicializarAdMob()

        //Si es el primer login del usuario en la APP se le creará un Documento en el Firestore
        if (nuevo)
        {
            mainPresenter.setUsuario(MainActivity.user, username, uriData.toString())
        }
        else
        {
            //Siempre que se arranque el MainActivity se coja de firebase los datos actualizados del usuario
            mainPresenter.getUsuario(MainActivity.user)
        }

        //Comprobamos Imagen
        if (uriData.toString() != "null") {
            //Con imagen
            fabUsuario.hide()
            // uriData is nullable, and its toString() yields "null" when it is null. Comparing
            // with that text is how a missing photo is detected. With a photo, the plain FAB is
            // hidden and the photo drawn into imgFabUsuario in a circle.
            Picasso.get().load(uriData.toString()).transform(
                CircleTransform()
            ).into(imgFabUsuario)
        } else {
            //Sin imagen (imagen por defecto)
            fabUsuario.show()
        }

        //Preguntamos si acabamos de arrancar la app (una pantalla restaurada ya tiene su fragment)
        if(MyApplication.arrancando && savedInstanceState == null)
        {
            //Desactivamos bandera de "Arrancando"
            MyApplication.arrancando = false
            //Inicializamos el fragmentTransaction
            fragmentTransaction = supportFragmentManager.beginTransaction()

            //Si existe una lista guardada...
            if(MyApplication.listaActual != "0")
            {
                //Añadimos el DetallesFragment
                fragmentTransaction.add(R.id.container_fragment, DetallesFragment())
                //Desabilitamos el item Lista Actual del Menu Lateral
                val listaActual = navigationView.getMenu().findItem(R.id.menu_lista_actual)
                // The menu entry for the fragment on screen is disabled so it cannot be reopened
                // over itself. Every navigation re-enables all entries before disabling the chosen
                // one.
                listaActual.setEnabled(false)
            }
            else //Si no existe una lista
            {
                //Añadimos el ListasListaFragment
                fragmentTransaction.add(R.id.container_fragment, ListasListaFragment())
            }

            //Hacemos commit a la transacción
            fragmentTransaction.commit()
            //Mostramos un Toast de Bienvenida al usuario
            var message = "" + getString(R.string.welcome) + " " + MainActivity.user +"!"
            // The start fragment and the welcome Toast appear only while arrancando is true and
            // nothing is restored. When the activity is recreated, in the same process or in a new
            // one, no second start fragment is added on top of the one the fragment manager
            // restores.
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }

        //Creamos un interpolador para las animaciones
        val interpolator = AnimationUtils.loadInterpolator(this,
            android.R.interpolator.fast_out_slow_in)

        //Acción al pulsar el botón Usuario (Plus)
        fabUsuario.setOnClickListener(object: View.OnClickListener {
            // A 300 ms full turn is followed by a 100 ms turn back to 0. accionBoton runs only
            // when the second animation ends, so the screen change waits about 400 ms after the
            // tap.
            override fun onClick(view: View?) {
                //Animación de rotación Agrandar
                fabUsuario.animate().rotation(360F)
                    .setInterpolator(interpolator)
                    .setDuration(300)
                    .setListener(object: Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator) {}
                        override fun onAnimationCancel(animation: Animator) {}
                        override fun onAnimationStart(animation: Animator) {}
                        override fun onAnimationEnd(animation: Animator) {
                            //Animación de rotación de vuelta a la posición inicial
                            fabUsuario.animate().rotation(0F)
                                .setInterpolator(interpolator)
                                .setDuration(100)
                                .setListener(object: Animator.AnimatorListener {
                                    override fun onAnimationRepeat(animation: Animator?) {}
                                    override fun onAnimationCancel(animation: Animator?) {}
                                    override fun onAnimationStart(animation: Animator?) {}
                                    override fun onAnimationEnd(animation: Animator?) {
                                        accionBoton()
                                    }
                                })
                        }
                    })
            }
        })

        //Acción al pulsar la imagen (foto) del botón Usuario
        imgFabUsuario.setOnClickListener(object: View.OnClickListener {
            // Same two-step rotation as fabUsuario, used when the user has a photo and
            // imgFabUsuario is the visible control.
            override fun onClick(view: View?) {
                //Animación de rotación Agrandar
                imgFabUsuario.animate().rotation(360F)
                    .setInterpolator(interpolator)
                    .setDuration(300)
                    .setListener(object: Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator) {}
                        override fun onAnimationCancel(animation: Animator) {}
                        override fun onAnimationStart(animation: Animator) {}
                        override fun onAnimationEnd(animation: Animator) {
                            //Animación de rotación de vuelta a la posición inicial
                            imgFabUsuario.animate().rotation(0F)
                                .setInterpolator(interpolator)
                                .setDuration(100)
                                .setListener(object: Animator.AnimatorListener {
                                    override fun onAnimationRepeat(animation: Animator?) {}
                                    override fun onAnimationCancel(animation: Animator?) {}
                                    override fun onAnimationStart(animation: Animator?) {}
                                    override fun onAnimationEnd(animation: Animator?) {
                                        accionBoton()
                                    }
                                })
                        }
                    })
            }
        })
    }

    //Acción al pulsar el botón atrás
    override fun onBackPressed() {
        //Referenciamos el fragment Actual de la activity
        val fragment = (supportFragmentManager.findFragmentById(R.id.container_fragment))

        //Miramos si en el Fragment Actual se ha sobrecargado el onBackPressed
        var gestionado = false
        (fragment as? IOnBackPressed)?.let {
            // The return value is inverted: false means the fragment handled back. On true the
            // activity's back runs here when there is a back stack to pop, and gestionado stays
            // false, so the double-press logic below runs as well and decides when to exit.
            if (!it.onBackPressed()) {
                //El fragment ha gestionado la pulsación: no se ejecuta el código de salir del App
                gestionado = true
            } else if (supportFragmentManager.backStackEntryCount > 0) {
                //Ejecutamos la vuelta atrás de la Activity
                super.onBackPressed()
            }
        }
        // This runs when the fragment does not implement IOnBackPressed or returned true. The
        // first press only arms doubleBackToExitPressedOnce and shows a Toast. A second press
        // within 2000 ms exits.
        if (!gestionado) {
            //Si se ha pulsado por segunda vez en el intervalo establecido salir de la App
            if (doubleBackToExitPressedOnce) {
                // This is the only exit path that saves the current list and user. Leaving through
                // menu_Salir does not write them.
                super.onBackPressed()
                //Recogemos el sharedPreferences
                val sharedPref = this.getSharedPreferences(
                    "ULTIMA_LISTA", Context.MODE_PRIVATE
                )
                with(sharedPref.edit()) {
                    //Guardamos datos
                    putString("codigo", MyApplication.listaActual)
                    putString("usuario", MyApplication.usuarioActual)
                    // apply() writes asynchronously. The values are read back from "ULTIMA_LISTA"
                    // in the next onCreate.
                    apply()
                }
                //Establecemos de nuevo la bandera para volver a entrar
                MyApplication.arrancando = true
                //Cerramos la App (Activity)
                finish()
                // return stops the first-press handling from arming the flag again and posting
                // another reset.
                return
            }
            //Ponemos la bandera a True para indicar la primera vez que nos pulsan
            this.doubleBackToExitPressedOnce = true
            //Mostrar un Toast diciendo que se pulse por segunda vez para salir
            Toast.makeText(this, R.string.presionar_salir, Toast.LENGTH_SHORT).show()

            //Cuando acaben los dos segundos permitidos para el intervalo se pone la variable booleana a False
            Handler().postDelayed(Runnable { doubleBackToExitPressedOnce = false }, 2000)
        }
    }

    //Acción al pulsar el botón Usuario
    fun accionBoton() {
        //Creamos un bundle para pasar los datos actuales del usuario al fragment
        val bundle = Bundle()
        // The keys match the ones getLaunchIntent reads. A missing photo is passed as the text
        // "null".
        bundle.putString("Foto", uriData.toString())
        bundle.putString("Email", MainActivity.user)
        bundle.putString("Nombre",username)
        bundle.putBoolean("Nuevo",nuevo)
        //Instanciamos el usuarioFragment
        val usuarioFragment = UsuarioFragment()
        //Pasamos el bundle al usuarioFragment y lo ponemos en la pantalla
        usuarioFragment.setArguments(bundle)
        //Instanciamos el fragmentTransaction y sustituimos el fragment actual por el usuarioFragment
        fragmentTransaction = supportFragmentManager.beginTransaction()
        // replace, not add, so the user screen takes the place of whatever fragment was in the
        // container.
        fragmentTransaction.replace(R.id.container_fragment, usuarioFragment)
        fragmentTransaction.commit()


        //Cerramos el menú (si esta desplegado y no cerrado)
        drawerLayout.closeDrawer(Gravity.LEFT)
        //Habilitamos los botones del menú Lateral
        var item = navigationView.getMenu().findItem(R.id.menu_listas)
        // No menu entry stands for the user screen, so every entry is enabled again and all
        // sections can be reached from here.
        item.setEnabled(true)
        item = navigationView.getMenu().findItem(R.id.menu_mantenimientos)
        item.setEnabled(true)
        item = navigationView.getMenu().findItem(R.id.menu_lista_actual)
        item.setEnabled(true)
        item = navigationView.getMenu().findItem(R.id.menu_informacion)
        item.setEnabled(true)
    }

    //Acciones a hacer con los distintos Items del Menú Lateral
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        //Cerramos el menu lateral
        drawerLayout.closeDrawer(GravityCompat.START)

        //Activamos todos los botones del menú Lateral
        var item2 = navigationView.getMenu().findItem(R.id.menu_listas)
        // Enabling all entries first keeps exactly one disabled, the one chosen below, once it is
        // selected.
        item2.setEnabled(true)
        item2 = navigationView.getMenu().findItem(R.id.menu_mantenimientos)
        item2.setEnabled(true)
        item2 = navigationView.getMenu().findItem(R.id.menu_lista_actual)
        item2.setEnabled(true)
        item2 = navigationView.getMenu().findItem(R.id.menu_informacion)
        item2.setEnabled(true)

        //Miramos que Item se ha pulsado
        when (item.itemId) {
            // Each branch begins a new transaction because a committed FragmentTransaction cannot
            // be committed again.
            R.id.menu_lista_actual -> {
                //Cargamos el fragment de DetallesFragment
                fragmentTransaction = supportFragmentManager.beginTransaction()
                fragmentTransaction.replace(R.id.container_fragment, DetallesFragment()).commit()
                //Desactivamos la opción pulsada
                item.setEnabled(false)
                //Mostramos un Toast informando del fragment abierto
                Toast.makeText(this, getString(R.string.ir_a_la_lista), Toast.LENGTH_SHORT).show()
            }
            R.id.menu_listas -> {
                //Cargamos el fragment de ListasListaFragment
                fragmentTransaction = supportFragmentManager.beginTransaction()
                fragmentTransaction.replace(R.id.container_fragment, ListasListaFragment()).commit()
                //Desactivamos la opción pulsada
                item.setEnabled(false)
                //Mostramos un Toast informando del fragment abierto
                Toast.makeText(this, getString(R.string.listas), Toast.LENGTH_SHORT).show()
            }
            R.id.menu_mantenimientos -> {
                //Cargamos el fragment de MantenimientosFragment
                fragmentTransaction = supportFragmentManager.beginTransaction()
                fragmentTransaction.replace(R.id.container_fragment, MantenimientosFragment()).commit()
                //Desactivamos la opción pulsada
                item.setEnabled(false)
                //Mostramos un Toast informando del fragment abierto
                Toast.makeText(this, getString(R.string.menu_mantenimientos), Toast.LENGTH_SHORT).show()
            }
            R.id.menu_informacion -> {
                //Cargamos el fragment de AcercaDeFragment
                fragmentTransaction = supportFragmentManager.beginTransaction()
                fragmentTransaction.replace(R.id.container_fragment, AcercaDeFragment()).commit()
                //Desactivamos la opción pulsada
                item.setEnabled(false)
                //Mostramos un Toast informando del fragment abierto
                Toast.makeText(this, getString(R.string.acerca_de), Toast.LENGTH_SHORT).show()
            }
            // arrancando is set back to true so the next launch shows the start fragment and the
            // welcome Toast again. The saved list is not updated here.
            R.id.menu_Salir -> {
                //Mostramos un Toast de despedida
                Toast.makeText(this, getString(R.string.str_adios), Toast.LENGTH_SHORT).show()
                //Establecemos arrancando a true para cerrar el App
                MyApplication.arrancando = true
                //Invocamos al finish() que cerrara la activity
                 finish()
            }
            // The work happens only if the user confirms. The negative button passes no listener,
            // so it only closes the dialog.
            R.id.menu_logout -> {
                //Pedir confirmación
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.logout))
                    .setMessage(getString(R.string.logout_confirm))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.si, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            //Mostrar Toast indicando que se está cerrando la sesión
                            Toast.makeText(this@MainActivity, getString(R.string.str_saliendo), Toast.LENGTH_SHORT).show()
                            //Establecemos arrancando a true para cerrar el App
                            MyApplication.arrancando = true
                            //Borramos datos de preferencias
                            val sharedPref: SharedPreferences? =
                                this@MainActivity.getSharedPreferences("ULTIMA_LISTA", Context.MODE_PRIVATE)
                            sharedPref?.edit()?.apply {
                                // With "0" stored, the next login starts on the lists screen
                                // instead of the last open list.
                                putString("codigo", "0")
                                putString("usuario", "")
                                apply()
                            }
                            //Cerrar sesión
                            signOut()
                        }
                    }).setNegativeButton(R.string.no, null).show()
            }
        }
        // Returning true marks the item as handled for every id, including ids not matched above.
        return true
    }

    //Función para cerrar sesión y regresar al Login
    private fun signOut(){
        // The login screen is started before the Firebase session is closed, and this activity is
        // not finished here.
        startActivity(LoginActivity.getLaunchIntent(this))
        (FirebaseAuth.getInstance()).signOut()
    }

    // Loads a banner into R.id.adView. The listener is attached after loadAd, and every callback
    // is empty.
    private fun inicializarAdMob() {
        //Referenciamos el banner de publicidad
        mAdView = findViewById(R.id.adView)
        //Creamos una petición de publicidad AdRequest
        val adRequest = AdRequest.Builder().build()
        //Carga la publicidad en el Banner desde la petición AdRequest
        mAdView.loadAd(adRequest)

        //Iniciar AdListener
        mAdView.adListener = object : AdListener() {
            //Se cierra el anuncio
            override fun onAdClosed() {
            }

            //Anuncio "clickeado"
            override fun onAdClicked() {
            }

            //Fallo al cargar
            override fun onAdFailedToLoad(adError: LoadAdError) {
            }

            //El usuario ha abandonado la aplicación
            override fun onAdLeftApplication() {
            }

            //Un anuncio se ha cargado correctamente
            override fun onAdLoaded() {
            }

            //Anuncio abierto
            override fun onAdOpened() {
            }
        }
    }

    ////////////////////////////////////////////////////
    ////////////////// Contrato ///////////////////////
    ///////////////////////////////////////////////////

    //Contrato de mensajes para mayor limpieza de código
    override fun displayMsg(msgId: Int) {
        // Any exception from getString or Toast is dropped, so an invalid msgId shows nothing
        // instead of crashing.
        try {
            Toast.makeText(this, getString(msgId), Toast.LENGTH_SHORT).show()
        }
        catch (e: Exception)
        {}
    }

    //Si se actualiza el Usuario actualizar la interfaz de la izquierda
    override fun displayUsuario(userItem: UsuarioItem){

        //Rellenamos el campo email de la cabecera
        var userText1: TextView = findViewById(R.id.tx_Header_usuario)
        // These header views are inside the NavigationView header, which is part of this
        // activity's hierarchy, so the activity's findViewById finds them.
        userText1.text = userItem.email

        //Rellenamos el campo nombre de la cabecera
        var userText2: TextView = findViewById(R.id.tx_Header_nombre)
        userText2.text = userItem.nombre

        //Establecemos el usuario actual en la instancia de la aplicación
        MyApplication.usuarioActual = userItem.email.toString()

        //Miramos si tiene nombre
        if(userItem.nombre != "null" && userItem.nombre != "")
        {
            // When a name exists it replaces the email in the header. Otherwise the email is
            // shown. The literal "null" is treated as no name.
            userText1.visibility = View.GONE
            userText2.visibility = View.VISIBLE
        }
        else
        {
            userText1.visibility = View.VISIBLE
            userText2.visibility = View.GONE
        }

        //Comprobamos Imagen
        if (userItem.imagen != "null" && userItem.imagen != "") {
            //Con imagen
            fabUsuario.hide()
            // Same rule as in onCreate. The photo is shown only when imagen is neither "null" nor
            // empty, and otherwise the plain FAB is shown instead.
            Picasso.get().load(userItem.imagen).transform(
                CircleTransform()
            ).into(imgFabUsuario)
        } else {
            //Sin imagen (imagen por defecto)
            fabUsuario.show()
        }
    }
}
