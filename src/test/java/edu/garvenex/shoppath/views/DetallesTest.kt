/*
 * Tests the list-detail screen, DetallesFragment inside MainActivity, against a seeded database.
 * Setup writes three users, one shop with a real PNG logo, list 1 shared by Ana and Bea, three
 * categories and five products. Each test writes its own items and routes, and routes give the
 * category order. The helpers type into the search box, read suggestion and item rows, answer
 * dialogs and read records back, so each test checks both the screen and the stored data.
 */
package edu.garvenex.shoppath.views

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.FirebaseDatabase
import edu.garvenex.shoppath.AppTest
import edu.garvenex.shoppath.R
import edu.garvenex.shoppath.auxiliares.ItemTouchHelperAdapter
import edu.garvenex.shoppath.auxiliares.ItemTouchHelperCallback
import edu.garvenex.shoppath.auxiliares.RemoteDataSource
import edu.garvenex.shoppath.models.CategoriaItem
import edu.garvenex.shoppath.models.DetallesItem
import edu.garvenex.shoppath.models.ListaItem
import edu.garvenex.shoppath.models.ProductoItem
import edu.garvenex.shoppath.models.RutaItem
import edu.garvenex.shoppath.models.TiendaItem
import edu.garvenex.shoppath.models.UsuarioItem
import edu.garvenex.shoppath.views.listas.detalle.DetallesFragment
import edu.garvenex.shoppath.views.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference

/** Job 10: a list's items, in the order of the user's route through its shop, and what changes them. */
class DetallesTest : AppTest() {

    private val ana = "ana@example.com"
    private lateinit var logo: String

    @Before
    fun shopAndList() {
        // A real 24 x 12 PNG in a temp file, so a loaded image can be checked by its bitmap width.
        val png = File.createTempFile("logo", ".png")
        FileOutputStream(png).use { Bitmap.createBitmap(24, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        logo = Uri.fromFile(png).toString()
        for (email in listOf(ana, "bea@example.com", "carl@example.com"))
            seed("Usuarios", email.replace(".", ""), UsuarioItem(email, "", "null"))
        seed("Tiendas", "1", TiendaItem("1", "Mercado", logo, "sistema"))
        seed("Listas", "1", ListaItem("1", "Semana", "$ana|bea@example.com", "1", logo))
        listOf("Frutas", "Lácteos", "Panadería").forEachIndexed { i, nombre ->
            seed("Categorias", "${i + 1}", CategoriaItem("${i + 1}", nombre, "file:///cat${i + 1}.png", "sistema"))
        }
        // Products 1 to 5 with their category ids: Lechuga and Manzana are Frutas, Leche and Café
        // are Lácteos, and Pan is Panadería.
        listOf("Leche" to "2", "Lechuga" to "1", "Pan" to "3", "Café" to "2", "Manzana" to "1").forEachIndexed { i, (nombre, cat) ->
            seed("Productos", "${i + 1}", ProductoItem("${i + 1}", nombre, "", "sistema", cat))
        }
    }

    private fun route(usuario: String, key: String, orden: String) =
        seed("Rutas", key, RutaItem(("1$usuario").replace(".", ""), usuario, "1", orden))

    private fun item(id: String, producto: String, categoria: String, cantidad: String = "1") =
        seed("Detalles", id, DetallesItem(id, "1", producto, cantidad, categoria, ""))

    /** The main screen opening the list saved as the last one, as a returning user finds it. */
    private fun openList(): MainActivity {
        // commit() writes synchronously, so the saved list is there before MainActivity reads it.
        app.getSharedPreferences("ULTIMA_LISTA", Context.MODE_PRIVATE).edit().putString("codigo", "1").commit()
        val main = startMain(ana)
        assertTrue(main.fragment() is DetallesFragment)
        return main
    }

    private fun MainActivity.items(): RecyclerView = findViewById(R.id.detalles_list)

    private fun MainActivity.names(): List<String> =
        (0 until items().adapter!!.itemCount).map { items().row(it).findViewById<TextView>(R.id.lblDetalleNombre).text.toString() }

    private fun MainActivity.search(): EditText = findViewById(R.id.txBuscar)

    private fun MainActivity.suggestions(text: String): List<String> {
        search().setText(text)
        idle()
        val grid = findViewById<RecyclerView>(R.id.detalle_producto_list)
        return (0 until grid.adapter!!.itemCount).map { grid.row(it).findViewById<TextView>(R.id.lblDetalleproductoNombre).text.toString() }
    }

    private fun MainActivity.enter(text: String) {
        search().setText(text)
        search().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        search().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        idle()
    }

    private fun MainActivity.snack(): String? {
        // Searches depth first and keeps the last match, so when several snackbars exist the one
        // added last is read.
        fun find(v: View): TextView? = if (v.id == com.google.android.material.R.id.snackbar_text) v as TextView
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { find(g.getChildAt(it)) }.lastOrNull() }
        return find(window.decorView)?.text?.toString()
    }

    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun detalles(): Map<String, Map<*, *>> =
        (stored("Detalles") as Map<*, *>).values.associate { (it as Map<*, *>)["producto"] as String to it }

    @Test
    fun theListShowsItsItemsByRouteAndAddsChangesAndDeletesThem() {
        // Route 3|1|2 puts Panadería first, then Frutas, then Lácteos, which gives Pan, Manzana,
        // Leche.
        route(ana, "1", "3|1|2")
        item("1", "Leche", "2")
        item("2", "Manzana", "1", "2")
        item("3", "Pan", "3")
        val main = openList()
        assertEquals("Lista Semana", main.title.toString())
        assertEquals(listOf("Pan", "Manzana", "Leche"), main.names())
        val shop = main.findViewById<ImageView>(R.id.imgTiendaDetalles)
        val end = System.currentTimeMillis() + 10_000
        // Picasso decodes off the main thread, so the loop sleeps in real time and idles the
        // looper until a drawable arrives, for at most 10 seconds.
        while (shop.drawable == null && System.currentTimeMillis() < end) { Thread.sleep(20); idleFor(50) }
        // 24 is the width of the PNG written in setup.
        assertEquals(24, (shop.drawable as BitmapDrawable).bitmap.width)

        // Suggestions come from the third letter and leave out what the list holds; a tap adds one.
        assertEquals(emptyList<String>(), main.suggestions("le"))
        assertEquals(listOf("Lechuga"), main.suggestions("lec"))
        main.findViewById<RecyclerView>(R.id.detalle_producto_list).row(0).performClick()
        idle()
        assertEquals("Producto añadido : Lechuga", toast())
        // Items 1 to 3 are seeded, so the new item takes id 4 and Lechuga's category 1.
        assertEquals(mapOf("id" to "4", "lista" to "1", "producto" to "Lechuga", "cantidad" to "1", "categoria" to "1",
            "imagen" to "", "orden" to ""), stored("Detalles/4"))

        // Enter adds a known product as it is; an empty box and an item already listed are refused.
        main.enter("")
        assertEquals(app.getString(R.string.faltan_datos), main.snack())
        // The duplicate check ignores case, so leche matches the listed Leche.
        main.enter("leche")
        assertEquals(app.getString(R.string.ya_en_lista), main.search().error)
        main.enter("Café")
        assertEquals("2", detalles()["Café"]!!["categoria"])

        // A product not yet known asks for its category, is created, and joins the list.
        main.enter("kiwi")
        val ask = dialog()
        val categories = ask.window!!.decorView.spinner()!!
        assertEquals("Frutas", categories.selectedItem)
        // Position 2 is Panadería, category 3.
        categories.setSelection(2)
        idle()
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Products 1 to 5 exist, so Kiwi gets id 6. Its name is capitalised, it takes category 3's
        // image, and Ana joins its editors.
        assertEquals(mapOf("id" to "6", "nombre" to "Kiwi", "imagen" to "file:///cat3.png", "editores" to "sistema|$ana",
            "categoria" to "3"), stored("Productos/6"))
        assertEquals("3", detalles()["Kiwi"]!!["categoria"])
        // Categories follow the route 3, 1, 2: Kiwi and Pan, then Lechuga and Manzana, then Café
        // and Leche.
        assertEquals(listOf("Kiwi", "Pan", "Lechuga", "Manzana", "Café", "Leche"), main.names())

        // + and - change the quantity that is kept.
        val manzana = main.names().indexOf("Manzana")
        // Manzana was seeded with quantity 2, so one plus tap stores 3 and two minus taps bring it
        // back to 1.
        main.items().row(manzana).findViewById<View>(R.id.botSumar).performClick()
        idle()
        assertEquals("3", stored("Detalles/2/cantidad"))
        main.items().row(manzana).findViewById<View>(R.id.botRestar).performClick()
        main.items().row(manzana).findViewById<View>(R.id.botRestar).performClick()
        idle()
        assertEquals("1", stored("Detalles/2/cantidad"))
        // At quantity 1 the minus button is hidden.
        assertEquals(View.GONE, main.items().row(manzana).findViewById<View>(R.id.botRestar).visibility)

        // A swipe takes the item off the list.
        val pan = main.items().findViewHolderForAdapterPosition(main.names().indexOf("Pan"))!!
        // The callback is called directly with the row's holder, as ItemTouchHelper does when a
        // swipe ends.
        ItemTouchHelperCallback(main.items().adapter as ItemTouchHelperAdapter).onSwiped(pan, ItemTouchHelper.START)
        idle()
        assertNull(stored("Detalles/3"))
        assertEquals(listOf("Kiwi", "Lechuga", "Manzana", "Café", "Leche"), main.names())
    }

    @Test
    fun aSwipeTakesOffTheSwipedItemAloneAndTheListGoesOnUpdating() {
        // Pan and Pan integral share a category and a name prefix; only the swiped item may go.
        item("1", "Pan", "3")
        item("2", "Pan integral", "3")
        item("3", "Leche", "2")
        val main = openList()
        val pan = main.items().findViewHolderForAdapterPosition(main.names().indexOf("Pan"))!!
        ItemTouchHelperCallback(main.items().adapter as ItemTouchHelperAdapter).onSwiped(pan, ItemTouchHelper.START)
        idle()
        assertEquals(listOf("Leche", "Pan integral"), main.names())
        // A record written after the swipe must still reach the screen, so the live read must not
        // have stopped.
        item("4", "Café", "2") // added from another device
        assertEquals(listOf("Café", "Leche", "Pan integral"), main.names())
    }

    @Test
    fun theOrderIsThatOfTheUsersOwnRouteForTheShopByPositionNotByText() {
        // Writing shop 1 again with an empty logo checks that the list also opens for a shop
        // without one.
        seed("Tiendas", "1", TiendaItem("1", "Mercado", "", "sistema")) // a shop saved without a logo
        // Bea's route for the same shop must be ignored.
        route("bea@example.com", "1", "1|2|3")
        // Ana's route runs from 11 down to 1. Category 10 must match the whole entry 10 and not
        // the 1 inside it, so Producto 10 comes first.
        route(ana, "2", (1..11).reversed().joinToString("|"))
        listOf("1", "2", "3", "10").forEachIndexed { i, cat -> item("${i + 1}", "Producto $cat", cat) }
        assertEquals(listOf("Producto 10", "Producto 3", "Producto 2", "Producto 1"), openList().names())
    }

    @Test
    fun suggestionsMatchWithoutAccentsOrCase() {
        item("1", "Manzana", "1")
        val main = openList()
        assertEquals(listOf("Café"), main.suggestions("CAFE"))
        assertEquals(listOf("Café"), main.suggestions("cafÉ"))
        // Accents and case are ignored on both sides, so LÉCH finds Leche and Lechuga.
        assertEquals(listOf("Leche", "Lechuga"), main.suggestions("LÉCH"))
        // manz matches only Manzana, which the list already holds.
        assertEquals(emptyList<String>(), main.suggestions("manz"))
    }

    /** The share button, an e-mail typed in its dialog, and what the screen says to it. */
    private fun MainActivity.share(email: String): String? {
        findViewById<View>(R.id.botCompartir).performClick()
        idle()
        val ask = dialog()
        // Walks the dialog's view tree to its first EditText.
        ask.window!!.decorView.editText()!!.setText(email)
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        return toast()
    }

    @Test
    fun sharingRefusesEmptyInvalidOwnSharedAndUnknownEmailsAndAddsARegisteredUser() {
        val main = openList()
        // Refusals come as toasts; the expected texts end with a space or, for a user who already
        // shares the list, with that address.
        assertEquals(app.getString(R.string.falta_email), main.share(""))
        assertEquals(app.getString(R.string.error_invalid_email), main.share("carl.example.com"))
        assertEquals(app.getString(R.string.error_email_propio) + " ", main.share(ana))
        assertEquals(app.getString(R.string.usuario_ya_compartido) + " bea@example.com", main.share("bea@example.com"))
        assertEquals(app.getString(R.string.usuario_no_existe) + " ", main.share("dani@example.com"))
        // None of the refused attempts changed the stored list.
        assertEquals(mapOf("id" to "1", "nombre" to "Semana", "editores" to "$ana|bea@example.com", "tienda" to "1", "imagen" to logo),
            stored("Listas/1"))

        main.share("carl@example.com")
        // Success is shown in a snackbar instead of a toast, and the address is added to the end
        // of editores.
        assertEquals(app.getString(R.string.compartirda_exito), main.snack())
        assertEquals(mapOf("id" to "1", "nombre" to "Semana", "editores" to "$ana|bea@example.com|carl@example.com", "tienda" to "1",
            "imagen" to logo), stored("Listas/1"))

        // Ea's address is only part of Bea's: she is not an editor yet.
        seed("Usuarios", "ea@examplecom", UsuarioItem("ea@example.com", "", "null"))
        main.share("ea@example.com")
        assertEquals("$ana|bea@example.com|carl@example.com|ea@example.com", stored("Listas/1/editores"))
    }

    @Test
    fun beforeTheListsDataArrivesTypingAndTheShareButtonLeaveTheScreenStanding() {
        // Reads of Tiendas are refused, so the list's data never finishes loading.
        FirebaseDatabase.getInstance().denyReadsForTesting("Tiendas")   // the loading chain stops at the shop
        val main = openList()
        assertEquals(emptyList<String>(), main.suggestions("lec"))
        main.findViewById<View>(R.id.botCompartir).performClick()
        idle()
        // Without that data the share button opens no dialog, and the screen stays open.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(main.fragment() is DetallesFragment)
    }

    @Test
    fun aLiveReadThatIsDisposedLetsGoOfItsReader() {
        // The reader is made in another method, so no local variable in this frame keeps it
        // reachable.
        val reader = leftReader()
        // Garbage collection is only requested, so it is tried up to 50 times before the reference
        // must be clear.
        for (i in 1..50) if (reader.get() != null) { System.gc(); Thread.sleep(20) }
        assertNull(reader.get())
    }

    /** A reader of the list's items that has been answered once and then disposed. */
    private fun leftReader(): WeakReference<*> {
        // test() subscribes a TestObserver to the live read of Detalles records whose lista is 1.
        val reader = RemoteDataSource().BusquedaMultiple("Detalles", "1", "lista").test()
        idle()
        // One value shows the read had answered before it was disposed.
        reader.assertValueCount(1)
        reader.dispose()
        return WeakReference(reader)
    }

    private fun View.editText(): EditText? =
        this as? EditText ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).editText() } }

    private fun View.spinner(): Spinner? =
        this as? Spinner ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).spinner() } }
}
