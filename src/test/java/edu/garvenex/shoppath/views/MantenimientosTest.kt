/*
 * Drives the maintenance area from the main screen's drawer: the product, category and shop lists,
 * their edit screens, the shop order screen and the rules beneath them. Records are seeded with an
 * editores field. The lists show only records whose editores is "sistema" or includes the
 * signed-in user, and a name counts as taken on the same terms. Saving raises the first letter of
 * a new name and writes the record under the next numeric key, which stored() then reads back.
 * Images go through the system picker to an upload whose file URI the record keeps.
 */
package edu.garvenex.shoppath.views

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.database.FirebaseDatabase
import edu.garvenex.shoppath.AppTest
import edu.garvenex.shoppath.R
import edu.garvenex.shoppath.auxiliares.RemoteDataSource
import edu.garvenex.shoppath.models.CategoriaItem
import edu.garvenex.shoppath.models.ProductoItem
import edu.garvenex.shoppath.models.TiendaItem
import edu.garvenex.shoppath.views.categorias.categoria.CategoriaFragment
import edu.garvenex.shoppath.views.categorias.categoriasLista.CategoriasListaFragment
import edu.garvenex.shoppath.views.main.MainActivity
import edu.garvenex.shoppath.views.orden.OrdenFragment
import edu.garvenex.shoppath.views.productos.producto.ProductoFragment
import edu.garvenex.shoppath.views.productos.productosLista.ProductosListaFragment
import edu.garvenex.shoppath.views.tiendas.tienda.TiendaFragment
import edu.garvenex.shoppath.views.tiendas.tiendasLista.TiendasListaFragment
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream

/**
 * Jobs 11 to 13: the products, categories and shops reached from the maintenance screen, and the
 * rules they rest on (who counts as an editor when a name is checked, and the numbering of new ids).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MantenimientosTest : AppTest() {


    /** Drawer -> maintenance -> one of its cards. */
    private fun MainActivity.card(id: Int) {
        // Every card starts from the drawer, so the maintenance screen is opened afresh even when
        // another screen is showing.
        drawer(R.id.menu_mantenimientos)
        findViewById<CardView>(id).performClick()
        idle()
    }

    /** A floating button: its spin animations run before it acts. */
    private fun MainActivity.fab(id: Int) {
        findViewById<FloatingActionButton>(id).performClick()
        idleFor(1000)
    }

    private fun MainActivity.field(id: Int) = findViewById<EditText>(id)

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** An entry of the toolbar's options menu. */
    private fun MainActivity.menu(id: Int) {
        // performIdentifierAction runs the menu entry as if it were chosen, without opening the
        // overflow menu.
        findViewById<Toolbar>(R.id.cabecera).menu.performIdentifierAction(id, 0)
        idle()
    }

    private fun MainActivity.names(list: Int, label: Int): List<String> {
        val recycler = findViewById<RecyclerView>(list)
        // Reads the label at every adapter position in order, which gives the list as it is
        // displayed and sorted.
        return (0 until recycler.adapter!!.itemCount).map { recycler.row(it).findViewById<TextView>(label).text.toString() }
    }

    private fun MainActivity.tap(list: Int, position: Int) {
        findViewById<RecyclerView>(list).row(position).performClick()
        idle()
    }

    private fun MainActivity.choose(spinner: Int, position: Int) {
        // The selection is set without animation, and idleFor(100) gives it time to take effect
        // before the next step.
        findViewById<Spinner>(spinner).setSelection(position, false)
        idleFor(100)
    }

    /** Taps the image, picks a small PNG in the system's picker and lets the upload finish. */
    private fun MainActivity.pickImage(image: Int) {
        findViewById<View>(image).performClick()
        idle()
        // A real 40×30 PNG, so the upload has actual bytes to store.
        val png = File.createTempFile("pick", ".png")
        FileOutputStream(png).use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The tap must have started an ACTION_GET_CONTENT picker, and the result hands back the
        // PNG's file URI.
        val request = shadowOf(this).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        idle()
    }

    /** A stored image: a file:// URI of an uploaded file. */
    private fun assertUploaded(imagen: Any?, path: String) {
        val file = File(Uri.parse(imagen as String).path!!)
        assertTrue("$imagen", imagen.startsWith("file://") && file.isFile && file.path.endsWith("$path/blob"))
    }

    @Test
    fun productsAreListedSortedCreatedWithACategoryAndEditedWithAnUploadedImage() {
        seed("Categorias", "1", CategoriaItem("1", "Frutas", "", "sistema"))
        seed("Categorias", "2", CategoriaItem("2", "Lacteos", "", "ana@example.com"))
        seed("Productos", "1", ProductoItem("1", "Manzana", "", "sistema", "1"))
        seed("Productos", "2", ProductoItem("2", "Arroz", "", "ana@example.com", "2"))
        // This product belongs to another user, so it is neither listed nor counted.
        seed("Productos", "3", ProductoItem("3", "Secreto", "", "otro@example.com", "1"))
        seed("Productos", "0", ProductoItem("0", "Queso", "", "juana@example.com", "1"))   // Ana's address is only part of Juana's
        // startMain() with no argument signs in the user who appears as editor in the records
        // written below.
        val main = startMain()
        main.card(R.id.productoscard)
        // The list is sorted by name and holds only "sistema" records and the user's own, so
        // Secreto and Queso are left out.
        assertEquals(listOf("Arroz", "Manzana"), main.names(R.id.detalle_producto_list, R.id.lblProductoNombre))
        main.menu(R.id.menu_orden_producto_categoria)
        // Sorting by category puts Manzana, in category 1, before Arroz, in category 2.
        assertEquals(listOf("Manzana", "Arroz"), main.names(R.id.detalle_producto_list, R.id.lblProductoNombre))
        main.menu(R.id.menu_orden_producto_nombre)
        assertEquals(listOf("Arroz", "Manzana"), main.names(R.id.detalle_producto_list, R.id.lblProductoNombre))

        // Row 1 is Manzana, a "sistema" record, so it is refused as not editable and the list
        // stays open.
        main.tap(R.id.detalle_producto_list, 1)
        assertEquals(app.getString(R.string.no_editable), toast())
        assertTrue(main.fragment() is ProductosListaFragment)

        main.fab(R.id.fab_anadir_producto)
        assertTrue(main.fragment() is ProductoFragment)
        main.fab(R.id.fab_grabar_producto)
        // Saving with no name marks the name field as required.
        assertEquals(app.getString(R.string.error_field_required), main.field(R.id.etNombreProducto).error)
        main.field(R.id.etNombreProducto).setText("arroz")
        // "arroz" clashes with Arroz even though the case differs.
        main.fab(R.id.fab_grabar_producto)
        assertEquals(app.getString(R.string.producto_existe), main.field(R.id.etNombreProducto).error)
        main.field(R.id.etNombreProducto).setText("pan")
        // Spinner position 1 is Lacteos, so the new product gets category "2".
        main.choose(R.id.spinCategoria, 1)
        main.fab(R.id.fab_grabar_producto)
        // Keys 0 to 3 are taken, so the new product gets "4". Its name is stored as "Pan" with the
        // first letter raised, and the user is its only editor.
        assertEquals(mapOf("id" to "4", "nombre" to "Pan", "imagen" to "", "editores" to "ana@example.com", "categoria" to "2"), stored("Productos/4"))
        assertEquals(listOf("Arroz", "Manzana", "Pan"), main.names(R.id.detalle_producto_list, R.id.lblProductoNombre))

        main.tap(R.id.detalle_producto_list, 0)
        assertEquals("ID: 2", main.text(R.id.lblProductoActId))
        assertEquals("Arroz", main.text(R.id.etNombreProducto))
        assertEquals("Lacteos", main.findViewById<Spinner>(R.id.spinCategoria).selectedItem)
        // Uploading the image on its own already shows img_subida_ok, before anything is saved.
        main.pickImage(R.id.imgProducto)
        assertEquals(app.getString(R.string.img_subida_ok), toast())
        main.field(R.id.etNombreProducto).setText("Arroz integral")
        main.choose(R.id.spinCategoria, 0)
        main.fab(R.id.fab_grabar_producto)
        val arroz = stored("Productos/2") as Map<*, *>
        assertEquals(listOf("Arroz integral", "1", "ana@example.com"), listOf(arroz["nombre"], arroz["categoria"], arroz["editores"]))
        // The image is uploaded under the product's own id, 2.
        assertUploaded(arroz["imagen"], "Imagenes_Productos/2")
        assertEquals(listOf("Arroz integral", "Manzana", "Pan"), main.names(R.id.detalle_producto_list, R.id.lblProductoNombre))
    }

    @Test
    fun categoriesAreListedCreatedWithAnUploadedImageAndEdited() {
        seed("Categorias", "1", CategoriaItem("1", "Frutas", "", "sistema"))
        seed("Categorias", "2", CategoriaItem("2", "Lacteos", "", "ana@example.com"))
        seed("Categorias", "3", CategoriaItem("3", "Ajena", "", "otro@example.com"))
        seed("Categorias", "0", CategoriaItem("0", "Quesos", "", "juana@example.com"))
        val main = startMain()
        main.card(R.id.categoriascard)
        assertEquals(listOf("Frutas", "Lacteos"), main.names(R.id.categoria_list, R.id.lblCategoriaNombre))
        main.tap(R.id.categoria_list, 0)
        assertEquals(app.getString(R.string.no_editable), toast())
        assertTrue(main.fragment() is CategoriasListaFragment)

        main.fab(R.id.fab_anadir_categoria)
        assertTrue(main.fragment() is CategoriaFragment)
        // Tapping the image before any name is typed marks the name as required.
        main.findViewById<View>(R.id.imgCategoria).performClick()
        assertEquals(app.getString(R.string.error_field_required), main.field(R.id.etNombreCategoria).error)
        main.field(R.id.etNombreCategoria).setText("lacteos")
        main.fab(R.id.fab_grabar_categoria)
        assertEquals(app.getString(R.string.categoria_existe), main.field(R.id.etNombreCategoria).error)
        main.field(R.id.etNombreCategoria).setText("verduras")
        main.pickImage(R.id.imgCategoria)
        assertEquals(app.getString(R.string.img_subida_ok), toast())
        main.fab(R.id.fab_grabar_categoria)
        val verduras = stored("Categorias/4") as Map<*, *>
        assertEquals(listOf("4", "Verduras", "ana@example.com"), listOf(verduras["id"], verduras["nombre"], verduras["editores"]))
        assertUploaded(verduras["imagen"], "Iconos_Categorias/.png")
        assertEquals(listOf("Frutas", "Lacteos", "Verduras"), main.names(R.id.categoria_list, R.id.lblCategoriaNombre))

        main.tap(R.id.categoria_list, 1)
        assertEquals("ID: 2", main.text(R.id.lblCategoriaActId))
        main.field(R.id.etNombreCategoria).setText("Lacteos y huevos")
        main.fab(R.id.fab_grabar_categoria)
        // An edited category is written back whole, including an "orden" field that is empty here.
        assertEquals(mapOf("id" to "2", "nombre" to "Lacteos y huevos", "imagen" to "", "editores" to "ana@example.com", "orden" to ""), stored("Categorias/2"))
        assertEquals(listOf("Frutas", "Lacteos y huevos", "Verduras"), main.names(R.id.categoria_list, R.id.lblCategoriaNombre))
    }

    @Test
    fun shopsAreListedCreatedWithAnUploadedLogoEditedAndOpenTheirOrder() {
        seed("Tiendas", "1", TiendaItem("1", "Mercado", "", "sistema"))
        seed("Tiendas", "2", TiendaItem("2", "Barrio", "", "ana@example.com"))
        seed("Tiendas", "3", TiendaItem("3", "Ajena", "", "otro@example.com"))
        seed("Tiendas", "0", TiendaItem("0", "Quesería", "", "juana@example.com"))
        val main = startMain()
        main.card(R.id.tiendascard)
        // Ajena and Quesería belong to others and are hidden, and the remaining shops are sorted
        // by name.
        assertEquals(listOf("Barrio", "Mercado"), main.names(R.id.tienda_list, R.id.lblTiendaNombre))

        // Row 1 is Mercado, a "sistema" shop. It opens, but only its route may be edited, so the
        // name field is disabled.
        main.tap(R.id.tienda_list, 1)
        assertTrue(ShadowToast.showedToast(app.getString(R.string.editar_solo_ruta) + " "))
        assertFalse(main.field(R.id.etNombreTienda).isEnabled)
        // The order menu opens the route order screen for the shop being shown, which is id "1".
        main.menu(R.id.menu_orden)
        val orden = main.fragment() as OrdenFragment
        assertEquals(listOf("1", "Mercado"), listOf(orden.idTienda, orden.nombreTienda))

        main.card(R.id.tiendascard)
        main.fab(R.id.fab_anadir_tienda)
        assertTrue(main.fragment() is TiendaFragment)
        // The screen for a new shop hides frameLayout_button.
        assertEquals(View.GONE, main.findViewById<View>(R.id.frameLayout_button).visibility)
        main.field(R.id.etNombreTienda).setText("barrio")
        main.fab(R.id.fab_grabar_tienda)
        assertEquals(app.getString(R.string.tienda_existe), main.field(R.id.etNombreTienda).error)
        main.field(R.id.etNombreTienda).setText("super")
        main.pickImage(R.id.imgTienda)
        // The shop screen's upload toast ends with a space, unlike the toasts for products and
        // categories.
        assertEquals(app.getString(R.string.img_subida_ok) + " ", toast())
        main.fab(R.id.fab_grabar_tienda)
        val superTienda = stored("Tiendas/4") as Map<*, *>
        assertEquals(listOf("4", "Super", "ana@example.com"), listOf(superTienda["id"], superTienda["nombre"], superTienda["editores"]))
        // The logo is uploaded under Logos_Tiendas.
        assertUploaded(superTienda["imagen"], "Logos_Tiendas")
        assertEquals(listOf("Barrio", "Mercado", "Super"), main.names(R.id.tienda_list, R.id.lblTiendaNombre))

        main.tap(R.id.tienda_list, 0)
        assertEquals("ID: 2", main.text(R.id.lblTiendaActId))
        main.field(R.id.etNombreTienda).setText("Barrio alto")
        main.fab(R.id.fab_grabar_tienda)
        // The edit keeps id 2 and the user as editor, and writes the new name as it was typed.
        assertEquals(mapOf("id" to "2", "nombre" to "Barrio alto", "imagen" to "", "editores" to "ana@example.com"), stored("Tiendas/2"))
    }

    @Test
    fun aRouteOrderScreenThatWasLeftNoLongerAnswersWhenACategoryIsSaved() {
        seed("Tiendas", "1", TiendaItem("1", "Mercado", "", "sistema"))
        seed("Categorias", "1", CategoriaItem("1", "Frutas", "", "sistema"))
        // Errors that RxJava cannot deliver reach this handler, and the test requires that none
        // arrive after the order screen has been left.
        val errors = mutableListOf<Throwable>()
        RxJavaPlugins.setErrorHandler { errors.add(it) }
        val main = startMain()
        main.card(R.id.ordencard)
        idleFor(100)
        // Accepting the chosen shop opens its order screen.
        main.findViewById<View>(R.id.bot_aceptar_mante).performClick()
        idle()
        assertTrue(main.fragment() is OrdenFragment)
        // The order screen is left before a category is saved, and that save must not reach the
        // screen that was left.
        main.onBackPressed()
        idle()
        main.card(R.id.categoriascard)
        main.fab(R.id.fab_anadir_categoria)
        main.field(R.id.etNombreCategoria).setText("verduras")
        main.fab(R.id.fab_grabar_categoria)
        // Only category 1 existed, so the new one is numbered "2".
        assertEquals("Verduras", stored("Categorias/2/nombre"))
        assertEquals(emptyList<Throwable>(), errors)
    }

    @Test
    fun aNameCountsAsUsedOnlyWhenItsRecordIsTheUsersOrTheSystems() {
        seed("Categorias", "1", CategoriaItem("1", "Frutas", "", "sistema"))
        // Editors are separated by "|", so this record counts for each of the two listed users.
        seed("Categorias", "2", CategoriaItem("2", "Carnes", "", "ana@example.com|bea@example.com"))
        seed("Categorias", "3", CategoriaItem("3", "Bebidas", "", "otro@example.com"))
        seed("Categorias", "0", CategoriaItem("0", "Pescados", "", "juana@example.com"))
        val main = startMain()
        // existeSiNo emits whether a record with this name exists in the table, and idle() lets it
        // answer before the value is read.
        fun existe(nombre: String): Boolean? {
            var answer: Boolean? = null
            RemoteDataSource().existeSiNo("Categorias", nombre, "nombre").subscribe { answer = it }
            idle()
            return answer
        }
        // Frutas belongs to "sistema" and Carnes lists the user, while Bebidas and Pescados belong
        // to others, so only the first two count as taken.
        assertEquals(listOf(true, true, false, false), listOf("Frutas", "Carnes", "Bebidas", "Pescados").map(::existe))

        main.card(R.id.categoriascard)
        main.fab(R.id.fab_anadir_categoria)
        main.field(R.id.etNombreCategoria).setText("carnes")
        main.fab(R.id.fab_grabar_categoria)
        assertEquals(app.getString(R.string.categoria_existe), main.field(R.id.etNombreCategoria).error)
        main.field(R.id.etNombreCategoria).setText("bebidas")
        main.fab(R.id.fab_grabar_categoria)
        // Bebidas is free for this user, so it is created as id 4 even though another user already
        // has a record with that name.
        assertEquals(mapOf("id" to "4", "nombre" to "Bebidas", "imagen" to "", "editores" to "ana@example.com", "orden" to ""), stored("Categorias/4"))
    }

    @Test
    fun productsCategoriesAndShopsThatCannotBeReadSaySoAndStopTheirProgress() {
        // Each of these tables refuses reads, so every list takes its error path.
        for (table in listOf("Productos", "Categorias", "Tiendas")) FirebaseDatabase.getInstance().denyReadsForTesting(table)
        val main = startMain()
        for ((card, progress) in listOf(R.id.productoscard to R.id.productos_progress,
                R.id.categoriascard to R.id.categorias_progress, R.id.tiendascard to R.id.tiendas_progress)) {
            main.card(card)
            // A refused read shows leido_ko and hides the progress view as INVISIBLE rather than
            // GONE.
            assertEquals(app.getString(R.string.leido_ko), main.snackbar())
            assertEquals(View.INVISIBLE, main.findViewById<View>(progress).visibility)
        }
    }

    @Test
    fun aShopRowBoundAgainToAShopWithoutLogoNoLongerShowsTheLogoItHad() {
        val png = File.createTempFile("logo", ".png")
        // A 20×20 PNG gives shop 1 a real logo to load, while shop 2 has none.
        FileOutputStream(png).use { Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        seed("Tiendas", "1", TiendaItem("1", "Barrio", Uri.fromFile(png).toString(), "sistema"))
        seed("Tiendas", "2", TiendaItem("2", "Mercado", "", "sistema"))
        val main = startMain()
        main.card(R.id.tiendascard)
        val list = main.findViewById<RecyclerView>(R.id.tienda_list)
        val logo = list.row(0).findViewById<ImageView>(R.id.imgTiendaList)
        for (i in 1..100) if (logo.drawable == null) { Thread.sleep(50); idleFor(250) }   // Picasso decodes off the main thread
        assertNotNull(logo.drawable)
        // Binding position 1 into position 0's holder plays the part of recycling, and the earlier
        // logo must be cleared, not kept.
        val row = list.findViewHolderForAdapterPosition(0)!!   // recycled for the shop below it
        @Suppress("UNCHECKED_CAST")
        (list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(row, 1)
        assertEquals("Mercado", row.itemView.findViewById<TextView>(R.id.lblTiendaNombre).text.toString())
        assertNull(logo.drawable)
    }

    @Test
    fun aNewRecordTakesTheNumberAfterTheLastKeyOrOneInAnEmptyTable() {
        // Compared as text, "9" would sort after "10", yet the new shop lands on "11", so the keys
        // are compared as numbers.
        seed("Tiendas", "9", TiendaItem("9", "Nueve", "", "sistema"))
        seed("Tiendas", "10", TiendaItem("10", "Diez", "", "sistema"))
        val main = startMain()
        main.card(R.id.tiendascard)
        main.fab(R.id.fab_anadir_tienda)
        main.field(R.id.etNombreTienda).setText("Once")
        main.fab(R.id.fab_grabar_tienda)
        assertEquals("Once", (stored("Tiendas/11") as Map<*, *>)["nombre"])

        main.card(R.id.categoriascard)
        main.fab(R.id.fab_anadir_categoria)
        main.field(R.id.etNombreCategoria).setText("Primera")
        main.fab(R.id.fab_grabar_categoria)
        // Categorias was empty, so its first record gets key "1".
        assertEquals(setOf("1"), (stored("Categorias") as Map<*, *>).keys)
    }
}
