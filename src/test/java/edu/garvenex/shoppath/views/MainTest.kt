/*
 * Exercises the main screen after sign-in. It covers how the screen reads a returning or new user
 * and reopens the last list saved in the ULTIMA_LISTA preferences. It also covers how the drawer
 * header and entries react, where back goes from every screen, the timed double press that exits
 * and saves the list, restoring after the process ends, the about text and the banner. seed() puts
 * records in the database before startMain() launches the screen, and stored() reads back what the
 * screen wrote. Some tests reset MyApplication and MainActivity companion fields by hand, because
 * those values outlive a single screen.
 */
package edu.garvenex.shoppath.views

import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.AdListener
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import edu.garvenex.shoppath.AppTest
import edu.garvenex.shoppath.R
import edu.garvenex.shoppath.auxiliares.IOnBackPressed
import edu.garvenex.shoppath.auxiliares.MyApplication
import edu.garvenex.shoppath.models.ListaItem
import edu.garvenex.shoppath.models.TiendaItem
import edu.garvenex.shoppath.models.UsuarioItem
import edu.garvenex.shoppath.views.acercaDe.AcercaDeFragment
import edu.garvenex.shoppath.views.listas.detalle.DetallesFragment
import edu.garvenex.shoppath.views.listas.listasLista.ListasListaFragment
import edu.garvenex.shoppath.views.login.LoginActivity
import edu.garvenex.shoppath.views.main.MainActivity
import edu.garvenex.shoppath.views.mantenimientos.MantenimientosFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream

/** Jobs 5, 6, 7, 16 and 18: the main screen, its drawer, back, about and the ad banner. */
class MainTest : AppTest() {

    /**
     * These are the preferences that hold the last list. "codigo" is the list id and becomes "0"
     * after logout, and "usuario" is its owner.
     */
    private val prefs get() = app.getSharedPreferences("ULTIMA_LISTA", Context.MODE_PRIVATE)

    /** A list the user left open last time, with its shop, as the app stores them. */
    private fun savedList() {
        // The list refers to shop "1", which is seeded beside it. The preferences then name list
        // "1" and its owner as the values the main screen reads at start.
        seed("Tiendas", "1", TiendaItem("1", "Mercado", "file:///none/mercado.png", "sistema"))
        seed("Listas", "1", ListaItem("1", "Semana", "ana@example.com", "1", "file:///none/mercado.png"))
        prefs.edit().putString("codigo", "1").putString("usuario", "ana@example.com").commit()
    }

    /**
     * Writes a real 30×20 PNG to a temporary file and returns its file URI, so image loading has
     * real bytes to decode.
     */
    private fun photo(): String {
        val file = File.createTempFile("foto", ".png").apply { deleteOnExit() }
        FileOutputStream(file).use { Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file).toString()
    }

    /**
     * The header is a separate view inside the NavigationView, so its fields are found through
     * getHeaderView(0) rather than on the activity.
     */
    private fun MainActivity.header(id: Int): TextView =
        findViewById<NavigationView>(R.id.navigationView).getHeaderView(0).findViewById(id)

    private fun MainActivity.entry(id: Int) = findViewById<NavigationView>(R.id.navigationView).menu.findItem(id)

    private fun MainActivity.back() {
        onBackPressed()
        idle()
    }

    /** A card of the maintenance screen, opened from the drawer. */
    private fun MainActivity.card(id: Int) {
        drawer(R.id.menu_mantenimientos)
        // The cards belong to the maintenance fragment's own view, which is reached through
        // fragment() once the drawer has opened it.
        fragment()!!.requireView().findViewById<View>(id).performClick()
        idle()
    }

    /**
     * These are the drawer entries that open screens. At any moment just one of them, the current
     * screen's, is expected to be disabled.
     */
    private val entries = listOf(R.id.menu_lista_actual, R.id.menu_listas, R.id.menu_mantenimientos, R.id.menu_informacion)

    /**
     * Lists the disabled entries, so checking for the current screen means comparing against a
     * one-item list.
     */
    private fun MainActivity.disabledEntries() = entries.filter { !entry(it).isEnabled }

    @Test
    fun theMainScreenReadsBackAReturningUserAndOpensTheSavedListOrElseTheLists() {
        seed("Usuarios", "bea@examplecom", UsuarioItem("bea@example.com", "Bea", photo()))
        savedList()
        val bea = startMain("bea@example.com")
        // The welcome toast names the signed-in user's e-mail.
        assertEquals("¡Bienvenido/a bea@example.com!", toast())
        assertTrue(bea.fragment() is DetallesFragment)
        assertEquals("Lista Semana", bea.title)
        // Only the entry of the screen now shown is disabled, which here is the current list.
        assertEquals(listOf(R.id.menu_lista_actual), bea.disabledEntries())
        assertEquals("Bea", bea.header(R.id.tx_Header_nombre).text.toString())
        assertEquals(View.VISIBLE, bea.header(R.id.tx_Header_nombre).visibility)
        assertEquals(View.GONE, bea.header(R.id.tx_Header_usuario).visibility)
        // Because a photo is stored, the button for adding one is hidden and the photo goes into
        // the image view instead.
        assertTrue(bea.findViewById<FloatingActionButton>(R.id.fabUsuario).isOrWillBeHidden)
        val foto = bea.findViewById<ImageView>(R.id.imgFabUsuario)
        for (i in 1..100) if (foto.drawable == null) { Thread.sleep(50); idleFor(250) }   // Picasso decodes off the main thread
        assertEquals(20, (foto.drawable as BitmapDrawable).bitmap.width)   // cut to a circle on the shorter side

        // Clearing the preferences removes the saved list, and setting arrancando back to true
        // makes this a fresh start. The second user is therefore greeted again and lands on the
        // lists screen.
        prefs.edit().clear().commit()
        MyApplication.arrancando = true
        val carl = startMain("carl@example.com", nuevo = true)
        // showedToast looks for the greeting among every toast shown, not only the latest one.
        assertTrue(ShadowToast.showedToast("¡Bienvenido/a carl@example.com!"))
        assertTrue(carl.fragment() is ListasListaFragment)
        assertEquals("carl@example.com", carl.header(R.id.tx_Header_usuario).text.toString())
        assertEquals(View.VISIBLE, carl.header(R.id.tx_Header_usuario).visibility)
        assertTrue(carl.findViewById<FloatingActionButton>(R.id.fabUsuario).isShown)
        // A new user's record is written with an empty name and the text "null" as its image,
        // keyed by the e-mail without its dots.
        assertEquals(mapOf("email" to "carl@example.com", "nombre" to "", "imagen" to "null"), stored("Usuarios/carl@examplecom"))
    }

    @Test
    fun theHeaderShowsTheNameOnlyWhenThereIsOneAndTheButtonOnlyWithoutAPhoto() {
        // Both the empty string and the text "null" count as no name: the header then shows the
        // e-mail line and hides the name line.
        for (sinNombre in listOf("", "null")) {
            seed("Usuarios", "dani@examplecom", UsuarioItem("dani@example.com", sinNombre, "null"))
            val main = startMain("dani@example.com")
            assertEquals("dani@example.com", main.header(R.id.tx_Header_usuario).text.toString())
            assertEquals(View.VISIBLE, main.header(R.id.tx_Header_usuario).visibility)
            assertEquals(View.GONE, main.header(R.id.tx_Header_nombre).visibility)
            // With the image stored as "null", the button for adding a photo stays visible.
            assertTrue(main.findViewById<FloatingActionButton>(R.id.fabUsuario).isShown)
        }
    }

    @Test
    fun theDrawerOpensEachScreenDisablesItsEntryClosesTheAppAndLogsOutAfterAsking() {
        // A signed-in account gives logout a current user to sign out.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ana@example.com", "secreto1")
        savedList()
        val main = startMain()
        // Each triple holds a drawer entry, the fragment it must show and the toast it announces.
        // The current-list entry comes last, so the loop ends back on the saved list.
        for ((id, screen, aviso) in listOf(
            Triple(R.id.menu_listas, ListasListaFragment::class.java, "Listas"),
            Triple(R.id.menu_mantenimientos, MantenimientosFragment::class.java, "Mantenimientos"),
            Triple(R.id.menu_informacion, AcercaDeFragment::class.java, "Acerca de"),
            Triple(R.id.menu_lista_actual, DetallesFragment::class.java, "Lista actual"))) {
            main.drawer(id)
            assertEquals(screen, main.fragment()!!.javaClass)
            assertEquals(aviso, toast())
            assertEquals(listOf(id), main.disabledEntries())
        }
        val shown = main.fragment()
        main.drawer(R.id.menu_lista_actual)   // its own entry, disabled: nothing happens
        assertSame(shown, main.fragment())

        main.drawer(R.id.menu_logout)
        // The negative button cancels the logout: the saved list id stays "1" and no screen is
        // started.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals("1", prefs.getString("codigo", null))
        assertNull(shadowOf(main).nextStartedActivity)
        main.drawer(R.id.menu_logout)
        // Confirming logs out. The list id becomes "0" and the owner empty, the Firebase user is
        // cleared, the sign-in screen opens and arrancando is true again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Cerrando sesión…", toast())
        assertEquals("0", prefs.getString("codigo", null))
        assertEquals("", prefs.getString("usuario", null))
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(MyApplication.arrancando)

        // arrancando is set to false first, so the check below shows that leaving through Salir
        // sets it back to true.
        MyApplication.arrancando = false
        main.drawer(R.id.menu_Salir)
        assertEquals("¡Hasta pronto!", toast())
        assertTrue(main.isFinishing)
        assertTrue(MyApplication.arrancando)
    }

    @Test
    fun backFromEachScreenGoesWhereItsScreenSays() {
        savedList()
        val main = startMain()
        // Each pair is a way of opening a screen and the screen a back press must land on. About,
        // lists, categories and shops return to the list details, while products and the user
        // button return to the lists screen. The user button needs idleFor(1000) for its
        // animation.
        val screens = listOf(
            { main.drawer(R.id.menu_informacion) } to DetallesFragment::class.java,
            { main.drawer(R.id.menu_listas) } to DetallesFragment::class.java,
            { main.card(R.id.categoriascard) } to DetallesFragment::class.java,
            { main.card(R.id.tiendascard) } to DetallesFragment::class.java,
            { main.card(R.id.productoscard) } to ListasListaFragment::class.java,
            { main.findViewById<View>(R.id.fabUsuario).performClick(); idleFor(1000) } to ListasListaFragment::class.java)
        // Each opening starts from wherever the previous back landed, so the order of the pairs
        // matters.
        for ((open, target) in screens) {
            open()
            val screen = main.fragment()!!.javaClass.simpleName
            main.back()
            // The opened screen's class name is the failure message, so a wrong landing tells
            // which screen it came from.
            assertEquals(screen, target, main.fragment()!!.javaClass)
            // After every back the current list's entry is once more the only disabled one.
            assertEquals(listOf(R.id.menu_lista_actual), main.disabledEntries())
        }

        main.drawer(R.id.menu_mantenimientos)
        val mante = main.fragment()!!.requireView()
        // The orden card shows a shop chooser inside the maintenance screen rather than opening
        // another fragment.
        mante.findViewById<View>(R.id.ordencard).performClick()
        idle()
        main.back()   // first closes the panel for choosing the shop
        assertTrue(main.fragment() is MantenimientosFragment)
        assertEquals(View.GONE, mante.findViewById<View>(R.id.layoutManteOrden).visibility)
        assertEquals(View.VISIBLE, mante.findViewById<View>(R.id.layoutMante).visibility)
        // With the chooser closed, the next back leaves maintenance for the lists screen.
        main.back()
        assertTrue(main.fragment() is ListasListaFragment)

        MyApplication.listaActual = "0"   // no list chosen yet: the lists screen stays and says so
        main.back()
        assertEquals("Elige antes una lista", main.snackbar())
        assertTrue(main.fragment() is ListasListaFragment)
        assertFalse(main.isFinishing)
    }

    @Test
    fun onTheListTwoBacksWithinTwoSecondsExitAndSaveTheListAndUserWhileALaterOneOnlyWarnsAgain() {
        savedList()
        // Starting as the saved list's owner means the exit can write that user back into the
        // preferences.
        val main = startMain("ana@example.com")
        // Clearing the preferences here proves that the exit below writes the list and user
        // itself, instead of leaving the seeded values in place.
        prefs.edit().clear().commit()
        main.back()
        assertEquals("Pulsa atrás otra vez para salir", toast())
        assertFalse(main.isFinishing)
        // 2001 ms is just past the two-second window, so the next back counts as a first press
        // again. ShadowToast.reset() makes toast() report only the new warning.
        idleFor(2001)
        ShadowToast.reset()
        main.back()
        assertEquals("Pulsa atrás otra vez para salir", toast())
        assertFalse(main.isFinishing)
        // 1900 ms is still inside the window, so this press exits, sets arrancando and saves list
        // "1" together with its owner.
        idleFor(1900)
        main.back()
        assertTrue(main.isFinishing)
        assertTrue(MyApplication.arrancando)
        assertEquals("1", prefs.getString("codigo", null))
        assertEquals("ana@example.com", prefs.getString("usuario", null))
    }

    @Test
    fun aScreenThatLeavesBackToTheActivityExitsOnlyOnTheSecondPressAndThenSavesTheList() {
        savedList()
        val main = startMain("ana@example.com")
        // Opens a fragment whose back handler returns true; from there the main screen still exits
        // only on the second press.
        main.open(LeavesBackToTheActivity())
        prefs.edit().clear().commit()
        main.back()
        assertFalse(main.isFinishing)
        assertEquals("Pulsa atrás otra vez para salir", toast())
        main.back()
        assertTrue(main.isFinishing)
        assertEquals("1", prefs.getString("codigo", null))
    }

    @Test
    fun aMainScreenRestoredInANewProcessKeepsItsUserAndItsOneScreen() {
        seed("Usuarios", "bea@examplecom", UsuarioItem("bea@example.com", "Bea", "null"))
        // These are the extras the launch intent carries: e-mail, name, photo and whether the user
        // is new.
        val datos = Bundle().apply {
            putString("Email", "bea@example.com"); putString("Nombre", ""); putString("Foto", "null"); putBoolean("Nuevo", false)
        }
        // getLaunchIntent builds the main screen's intent from this bundle, and the restored
        // screen is later built from the same intent.
        val first = Robolectric.buildActivity(MainActivity::class.java, MainActivity.getLaunchIntent(app, datos)).setup()
        idle()
        first.get().drawer(R.id.menu_mantenimientos)
        val state = Bundle()
        // saveInstanceState records the fragment and view state the way the system does before
        // ending the process.
        first.saveInstanceState(state)
        // The system ends the process while the screen is in the background: memory starts afresh.
        MainActivity.user = ""
        MainActivity.username = ""
        MainActivity.uriData = null
        MyApplication.arrancando = true
        MyApplication.usuarioActual = ""
        ShadowToast.reset()
        // setup(state) recreates the screen from the saved bundle. It must get the user back into
        // MyApplication.usuarioActual and the header, keep the maintenance fragment alone without
        // adding a second screen, and skip the welcome toast.
        val restored = Robolectric.buildActivity(MainActivity::class.java, first.get().intent).setup(state).get()
        idle()
        assertEquals("bea@example.com", MyApplication.usuarioActual)
        assertEquals("Bea", restored.header(R.id.tx_Header_nombre).text.toString())
        assertEquals(listOf(MantenimientosFragment::class.java), restored.supportFragmentManager.fragments.map { it.javaClass })
        assertNull(toast())
    }

    @Test
    fun aboutShowsTheAttributionsAsFormattedText() {
        val main = startMain()
        main.drawer(R.id.menu_informacion)
        val view = main.fragment()!!.requireView()
        for ((id, titulo) in listOf(R.id.txAcercadeAttr to "ShopPath", R.id.txAcercadeAttrImg to "Imágenes")) {
            val text = view.findViewById<TextView>(id).text as Spanned
            // Each text starts with its title and a line break. No "<" is left, so the markup has
            // been turned into spans.
            assertTrue(text.toString(), text.startsWith(titulo + "\n"))
            assertFalse(text.contains("<"))
            // There must be exactly one bold span, and it must cover the title and nothing more.
            val bold = text.getSpans(0, text.length, StyleSpan::class.java).single()
            assertEquals(Typeface.BOLD, bold.style)
            assertEquals(titulo, text.substring(text.getSpanStart(bold), text.getSpanEnd(bold)))
        }
    }

    @Test
    fun theBannerAsksTheAdsStandInForAnAd() {
        // Only create() runs at this point, so the listener is attached before idle() lets the ad
        // request complete.
        val controller = Robolectric.buildActivity(MainActivity::class.java, MainActivity.getLaunchIntent(app, Bundle().apply {
            putString("Email", "ana@example.com"); putString("Nombre", ""); putString("Foto", "null")
        })).create()
        val banner = controller.get().mAdView
        assertEquals(controller.get().findViewById<View>(R.id.adView), banner)
        var loaded = 0
        banner.adListener = object : AdListener() {
            override fun onAdLoaded() { loaded++ }
        }
        idle()
        // A count of one means the banner asked for, and received, exactly one ad.
        assertEquals(1, loaded)
    }
}

/** A screen that leaves back to the main screen's own handling. */
class LeavesBackToTheActivity : Fragment(), IOnBackPressed {
    /**
     * Returning true hands the press back to the main screen's own back handling.
     */
    override fun onBackPressed() = true
}
