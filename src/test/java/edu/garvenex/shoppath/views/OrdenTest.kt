/*
 * Drives the maintenance menu's order screen through MainActivity and checks the routes it writes
 * under Rutas, with Ana as the expected user throughout. Each test seeds data, opens the screen
 * with openOrder, and reorders or removes rows with drag and swipe. Those two call the list's
 * ItemTouchHelperCallback directly rather than making touch gestures. save then writes the route,
 * and ruta builds the map a stored route must equal, whose orden joins category ids with a bar.
 */
package edu.garvenex.shoppath.views

import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.FirebaseDatabase
import edu.garvenex.shoppath.AppTest
import edu.garvenex.shoppath.R
import edu.garvenex.shoppath.auxiliares.ItemTouchHelperAdapter
import edu.garvenex.shoppath.auxiliares.ItemTouchHelperCallback
import edu.garvenex.shoppath.models.CategoriaItem
import edu.garvenex.shoppath.models.RutaItem
import edu.garvenex.shoppath.models.TiendaItem
import edu.garvenex.shoppath.views.main.MainActivity
import edu.garvenex.shoppath.views.orden.OrdenFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Job 14: a shop's route, the order of its aisles' categories, saved in Rutas and loaded back. */
class OrdenTest : AppTest() {

    /** Bob's shop and category are not Ana's to order. */
    @Before
    fun shopsAndCategories() {
        // Spinner index 0 is Mercado and 1 is Zoco once Bob's t3 is left out, which is what
        // callers of openOrder pass.
        seed("Tiendas", "t1", TiendaItem("t1", "Mercado", "", "sistema"))
        seed("Tiendas", "t2", TiendaItem("t2", "Zoco", "", "ana@example.com"))
        seed("Tiendas", "t3", TiendaItem("t3", "Bazar", "", "bob@example.com"))
        seed("Categorias", "c1", CategoriaItem("c1", "Bebidas", "", "sistema"))
        seed("Categorias", "c2", CategoriaItem("c2", "Carnes", "", "ana@example.com"))
        seed("Categorias", "c3", CategoriaItem("c3", "Frutas", "", "sistema"))
        seed("Categorias", "c4", CategoriaItem("c4", "Juguetes", "", "bob@example.com"))
    }

    /** Maintenance's order card, the shop at [shop] in the spinner, then its button. */
    private fun MainActivity.openOrder(shop: Int): List<String> {
        // The shop is chosen before accept is pressed, so the rows loaded are that shop's; the
        // returned names let callers check which shops the spinner offered.
        findViewById<android.view.View>(R.id.ordencard).performClick()
        idleFor(100)
        val spinner = findViewById<Spinner>(R.id.spinnerOrden)
        spinner.setSelection(shop)
        idleFor(100)
        findViewById<android.view.View>(R.id.bot_aceptar_mante).performClick()
        idle()
        return shops(spinner)
    }

    private fun shops(spinner: Spinner) = (0 until spinner.adapter.count).map { spinner.adapter.getItem(it).toString() }

    private fun MainActivity.list() = findViewById<RecyclerView>(R.id.orden_list)

    private fun MainActivity.rows(): List<String> {
        val list = list()
        // Reads the name label by adapter position, so the result follows the adapter's current
        // order after drags and swipes.
        return (0 until list.adapter!!.itemCount).map { list.row(it).findViewById<TextView>(R.id.lblOrdenNombre).text.toString() }
    }

    /** A drag from [from] to [to], one neighbour at a time as ItemTouchHelper reports it. */
    private fun MainActivity.drag(from: Int, to: Int) {
        val list = list()
        val callback = ItemTouchHelperCallback(list.adapter as ItemTouchHelperAdapter)
        var at = from
        // One step per call, as ItemTouchHelper reports a drag: drag(2, 0) calls onMove for 2 to
        // 1, then 1 to 0, turning Bebidas, Carnes, Frutas into Frutas, Bebidas, Carnes.
        while (at != to) {
            val next = if (to > at) at + 1 else at - 1
            // row(0) comes before the holder lookups, whose !! throws when no view holder exists
            // at a position.
            list.row(0)
            callback.onMove(list, list.findViewHolderForAdapterPosition(at)!!, list.findViewHolderForAdapterPosition(next)!!)
            at = next
        }
        idle()
    }

    private fun MainActivity.swipe(position: Int) {
        val list = list()
        list.row(0)
        // onSwiped is called directly with END as the direction, so no gesture threshold or
        // animation takes part.
        ItemTouchHelperCallback(list.adapter as ItemTouchHelperAdapter).onSwiped(list.findViewHolderForAdapterPosition(position)!!, ItemTouchHelper.END)
        idle()
    }

    private fun MainActivity.save() {
        findViewById<android.view.View>(R.id.fab_grabar_orden).performClick()
        // The wait and the idle that follows let the save's write land before callers read stored.
        idleFor(600)
        idle()
    }

    private fun ruta(tienda: String, orden: String, usuario: String = "ana@example.com") =
        mapOf("id" to (tienda + usuario).replace(".", ""), "usuario" to usuario, "tienda" to tienda, "orden" to orden)

    @Test
    fun draggingTheCategoriesOfAShopSavesItsRouteWhichASecondSaveUpdatesAndTheScreenLoadsBack() {
        val main = startMain()
        main.drawer(R.id.menu_mantenimientos)
        assertEquals(listOf("Mercado", "Zoco"), main.openOrder(1))
        assertTrue(main.fragment() is OrdenFragment)
        assertEquals(listOf("Bebidas", "Carnes", "Frutas"), main.rows())

        main.drag(2, 0)
        assertEquals(listOf("Frutas", "Bebidas", "Carnes"), main.rows())
        main.save()
        // The first save into an empty Rutas lands under key 1.
        assertEquals(mapOf("1" to ruta("t2", "c3|c1|c2")), stored("Rutas"))

        main.swipe(1)
        assertEquals(listOf("Frutas", "Carnes"), main.rows())
        main.save()
        // Key 1 is replaced, not joined by a second route: swiping position 1 dropped Bebidas,
        // leaving c3|c2.
        assertEquals(mapOf("1" to ruta("t2", "c3|c2")), stored("Rutas"))

        main.onBackPressed()
        idle()
        assertEquals(listOf("Mercado", "Zoco"), main.openOrder(1))
        // Loading back puts the saved order first and here appends Bebidas, which c3|c2 lacks.
        assertEquals(listOf("Frutas", "Carnes", "Bebidas"), main.rows())
    }

    @Test
    fun categoriesThatCannotBeReadSaySoAndStopTheProgress() {
        FirebaseDatabase.getInstance().denyReadsForTesting("Categorias")
        val main = startMain()
        main.drawer(R.id.menu_mantenimientos)
        main.openOrder(1)
        assertEquals(app.getString(R.string.leido_ko), main.snackbar())
        // A failed category read must show the leido_ko text and hide the progress bar.
        assertEquals(android.view.View.INVISIBLE, main.findViewById<android.view.View>(R.id.orden_progress).visibility)
    }

    @Test
    fun aSwipeDropsTheSwipedCategoryAloneFromTheSavedRoute() {
        seed("Categorias", "c5", CategoriaItem("c5", "Frutas secas", "", "sistema"))
        val main = startMain()
        main.drawer(R.id.menu_mantenimientos)
        main.openOrder(1)
        // Position 2 is Frutas, not Frutas secas, so only c3 may leave the saved route.
        main.swipe(2)
        assertEquals(listOf("Bebidas", "Carnes", "Frutas secas"), main.rows())
        main.save()
        assertEquals(mapOf("1" to ruta("t2", "c1|c2|c5")), stored("Rutas"))
    }

    @Test
    fun aRouteIsTheShopsAndTheUsersByAnIdOfBothWithoutDotsAndIsNeverMadeTwice() {
        val bob = RutaItem("t2bob@examplecom", "bob@example.com", "t2", "c2|c1")
        seed("Rutas", "1", bob)
        val main = startMain()
        main.drawer(R.id.menu_mantenimientos)
        main.openOrder(1)
        // Bob's route for the same shop does not set Ana's order; her rows keep the unsaved order.
        assertEquals(listOf("Bebidas", "Carnes", "Frutas"), main.rows())
        // drag(0, 2) moves Bebidas last, giving Carnes, Frutas, Bebidas, so c2|c3|c1.
        main.drag(0, 2)
        main.save()
        // Ana's route takes the new key 2, while Bob's under key 1 keeps c2|c1.
        assertEquals(ruta("t2", "c2|c3|c1"), stored("Rutas/2"))
        assertEquals("c2|c1", stored("Rutas/1/orden"))

        // Her route for Mercado arrives from another device while the screen is open.
        main.onBackPressed()
        idle()
        main.openOrder(0)
        // Seeded after the screen opened, so the save must find this route for t1 rather than add
        // one; the key set staying 1, 2, 5 proves it.
        seed("Rutas", "5", RutaItem("t1ana@examplecom", "ana@example.com", "t1", "c3"))
        main.save()
        assertEquals(setOf("1", "2", "5"), (stored("Rutas") as Map<*, *>).keys)
    }
}
