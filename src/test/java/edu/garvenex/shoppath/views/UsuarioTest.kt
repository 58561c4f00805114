package edu.garvenex.shoppath.views

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.EditText
import android.widget.TextView
import edu.garvenex.shoppath.AppTest
import edu.garvenex.shoppath.R
import edu.garvenex.shoppath.models.UsuarioItem
import edu.garvenex.shoppath.views.main.MainActivity
import edu.garvenex.shoppath.views.usuario.UsuarioFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream

/** Job 15: the profile, opened from the user button, changes the name and the photo. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UsuarioTest : AppTest() {

    private fun MainActivity.openProfile(): UsuarioFragment {
        findViewById<android.view.View>(R.id.fabUsuario).performClick()
        idleFor(500)
        idle()
        return fragment() as UsuarioFragment
    }

    private fun MainActivity.name() = findViewById<EditText>(R.id.etNombreUsuario)

    private fun MainActivity.saveProfile() {
        findViewById<android.view.View>(R.id.fab_grabar).performClick()
        idleFor(500)
        idle()
    }

    private fun png(): File {
        val file = File.createTempFile("foto", ".png")
        FileOutputStream(file).use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    @Test
    fun theProfileSavesAChangedNameAndAPickedPhotoAndShowsThemAgain() {
        seed("Usuarios", "ana@examplecom", UsuarioItem("ana@example.com", "", "null"))
        val main = startMain()
        main.openProfile()
        assertEquals("ana@example.com", main.findViewById<TextView>(R.id.lblEmailUsuario).text.toString())
        assertEquals("", main.name().text.toString())

        main.findViewById<android.view.View>(R.id.imgUsuario).performClick()
        idle()
        assertEquals(app.getString(R.string.error_field_required), main.name().error)
        assertEquals(app.getString(R.string.faltan_datos), toast())
        assertNull(shadowOf(main).nextStartedActivityForResult)

        main.name().setText("beatriz")
        main.findViewById<android.view.View>(R.id.imgUsuario).performClick()
        idle()
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png())))
        idle()
        val foto = stored("Usuarios/ana@examplecom/imagen").toString()
        assertTrue(foto, foto.endsWith("/shoppath-storage/Fotos_Usuarios/ana%40example.com/blob") && File(Uri.parse(foto).path!!).isFile)
        assertEquals(mapOf("email" to "ana@example.com", "nombre" to "Beatriz", "imagen" to foto), stored("Usuarios/ana@examplecom"))

        main.name().setText("Bea")
        main.saveProfile()
        assertEquals(app.getString(R.string.grabado_ok), toast())
        assertEquals(mapOf("email" to "ana@example.com", "nombre" to "Bea", "imagen" to foto), stored("Usuarios/ana@examplecom"))

        main.drawer(R.id.menu_listas)
        val again = main.openProfile()
        assertEquals("Bea", main.name().text.toString())
        assertEquals(foto, again.foto)
    }
}
