/*
 * Tests the list overview, ListasListaFragment, and the list form, ListaFragment, inside
 * MainActivity. One user and two shops are seeded before each test, and lists are seeded per test
 * with an editors field of |-separated e-mails. The tests check which lists Ana sees, that a tap
 * opens a list as current, that a long press opens it for editing, that a failed read is reported,
 * and how the form numbers, names and stores a list.
 */
package edu.garvenex.shoppath.views

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.database.FirebaseDatabase
import edu.garvenex.shoppath.AppTest
import edu.garvenex.shoppath.R
import edu.garvenex.shoppath.auxiliares.MyApplication
import edu.garvenex.shoppath.models.ListaItem
import edu.garvenex.shoppath.models.TiendaItem
import edu.garvenex.shoppath.models.UsuarioItem
import edu.garvenex.shoppath.views.listas.detalle.DetallesFragment
import edu.garvenex.shoppath.views.listas.lista.ListaFragment
import edu.garvenex.shoppath.views.listas.listasLista.ListasListaFragment
import edu.garvenex.shoppath.views.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Jobs 8 and 9: the lists the user edits, and the form that creates or edits one. */
class ListasTest : AppTest() {

    private val ana = "ana@example.com"

    @Before
    fun shops() {
        // The key is Ana's e-mail without dots.
        seed("Usuarios", "ana@examplecom", UsuarioItem(ana, "", "null"))
        seed("Tiendas", "1", TiendaItem("1", "Mercado", "file:///logos/mercado.png", "sistema"))
        seed("Tiendas", "2", TiendaItem("2", "Super", "file:///logos/super.png", "sistema"))
    }

    private fun MainActivity.names(): List<String> {
        val list = findViewById<RecyclerView>(R.id.lista_list)
        return (0 until list.adapter!!.itemCount).map { list.row(it).findViewById<TextView>(R.id.lblListaNombre).text.toString() }
    }

    private fun MainActivity.tapFab(id: Int) {
        findViewById<FloatingActionButton>(id).performClick()
        // Advances the main looper by one second, so delayed work queued by the tap has run.
        idleFor(1000)
    }

    private fun MainActivity.form(): ListaFragment = fragment() as ListaFragment

    @Test
    fun theListsShownAreTheUsersOwnAndOneOpensAsTheCurrentListOrInTheFormToAddOrEdit() {
        seed("Listas", "1", ListaItem("1", "Semana", ana, "1", ""))
        seed("Listas", "2", ListaItem("2", "Ajena", "bea@example.com", "1", ""))
        seed("Listas", "3", ListaItem("3", "Fiesta", "bea@example.com|$ana", "2", ""))
        seed("Listas", "4", ListaItem("4", "De Juana", "juana@example.com", "1", ""))   // Ana's address is only part of hers
        val main = startMain(ana)
        assertTrue(main.fragment() is ListasListaFragment)
        // Only Fiesta and Semana name Ana as an editor, and they appear in that order.
        assertEquals(listOf("Fiesta", "Semana"), main.names())

        // Row 1 is Semana, id 1. Opening it makes it the current list, both in MyApplication and
        // in the ULTIMA_LISTA preferences.
        main.findViewById<RecyclerView>(R.id.lista_list).row(1).performClick()
        idle()
        assertTrue(main.fragment() is DetallesFragment)
        assertEquals("1", MyApplication.listaActual)
        assertEquals("1", main.getSharedPreferences("ULTIMA_LISTA", Context.MODE_PRIVATE).getString("codigo", ""))
        assertEquals("Lista Semana", main.title.toString())

        main.drawer(R.id.menu_listas)
        main.tapFab(R.id.fab_anadir_lista)
        // A new list opens the form with no arguments and an empty name.
        assertNull(main.form().arguments)
        assertEquals("", main.form().requireView().findViewById<EditText>(R.id.etNombreLista).text.toString())

        main.onBackPressed()
        idle()
        // A long press on Fiesta opens the form filled in, with its spinner on shop 2, Super.
        main.findViewById<RecyclerView>(R.id.lista_list).row(0).performLongClick()
        idle()
        assertEquals("Fiesta", main.form().requireView().findViewById<EditText>(R.id.etNombreLista).text.toString())
        assertEquals("Super", main.form().requireView().findViewById<Spinner>(R.id.spinTienda).selectedItem)
    }

    @Test
    fun listsThatCannotBeReadSaySoAndStopTheProgress() {
        FirebaseDatabase.getInstance().denyReadsForTesting("Listas")
        val main = startMain(ana)
        assertTrue(main.fragment() is ListasListaFragment)
        assertEquals(app.getString(R.string.leido_ko), main.snackbar())
        // After the error the progress bar is hidden and not left running.
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.listas_progress).visibility)
    }

    @Test
    fun theFormSavesANewListUnderTheNextNumberWithTheShopsLogoRefusesAnEmptyOrUsedNameAndEditsInPlace() {
        seed("Listas", "9", ListaItem("9", "Semana", ana, "1", "file:///logos/mercado.png"))
        seed("Listas", "10", ListaItem("10", "Fiesta", ana, "1", "file:///logos/mercado.png"))
        val main = startMain(ana)
        main.tapFab(R.id.fab_anadir_lista)
        val view = main.form().requireView()
        val name = view.findViewById<EditText>(R.id.etNombreLista)
        val shops = view.findViewById<Spinner>(R.id.spinTienda)
        // The shop spinner offers both seeded shops by name.
        assertEquals(listOf("Mercado", "Super"), (0 until shops.count).map { shops.getItemAtPosition(it) })

        main.tapFab(R.id.fab_grabar_lista)
        // An empty name is refused on the field itself.
        assertEquals(app.getString(R.string.error_field_required), name.error)
        name.setText("semana")
        main.tapFab(R.id.fab_grabar_lista)
        // semana matches the stored Semana whatever the case, and nothing is written, so there are
        // still two lists.
        assertEquals(app.getString(R.string.lista_existe), name.error)
        assertEquals(2, (stored("Listas") as Map<*, *>).size)

        shops.setSelection(1)
        idleFor(100)
        name.setText("compra del mes")
        main.tapFab(R.id.fab_grabar_lista)
        assertEquals(app.getString(R.string.grabado_ok), toast())
        // Ids 9 and 10 exist, so the new list is 11, the highest id plus one rather than the count
        // plus one. The name is capitalised, Ana is the only editor, and the logo is shop 2's.
        assertEquals(mapOf("id" to "11", "nombre" to "Compra del mes", "editores" to ana, "tienda" to "2",
            "imagen" to "file:///logos/super.png"), stored("Listas/11"))

        main.drawer(R.id.menu_listas)
        // The rows now read Compra del mes, Fiesta, Semana, so row 2 is list 9.
        main.findViewById<RecyclerView>(R.id.lista_list).row(2).performLongClick()
        idle()
        val edit = main.form().requireView()
        edit.findViewById<EditText>(R.id.etNombreLista).setText("semana santa")
        edit.findViewById<Spinner>(R.id.spinTienda).setSelection(1)
        idleFor(100)
        main.tapFab(R.id.fab_grabar_lista)
        assertEquals(mapOf("id" to "9", "nombre" to "Semana santa", "editores" to ana, "tienda" to "2",
            "imagen" to "file:///logos/super.png"), stored("Listas/9"))
        // Editing rewrote list 9 in place, so there are three lists, not four.
        assertEquals(3, (stored("Listas") as Map<*, *>).size)
    }
}
