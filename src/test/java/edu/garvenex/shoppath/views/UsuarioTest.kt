/*
 * Exercises the profile screen through MainActivity: opening it from the user button, picking a
 * photo and saving the name. A photo pick goes out as the picker's intent, and receiveResult feeds
 * back a PNG that png writes. The test then reads the stored user from Usuarios, keyed by the
 * e-mail without its dots. The other tests check two things. Leaving the profile before its read
 * answers must raise nothing in RxJava's global error handler. A failed upload must leave the
 * stored user as it was.
 */
package edu.garvenex.shoppath.views

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import edu.garvenex.shoppath.AppTest
import edu.garvenex.shoppath.R
import edu.garvenex.shoppath.models.UsuarioItem
import edu.garvenex.shoppath.views.listas.listasLista.ListasListaFragment
import edu.garvenex.shoppath.views.main.MainActivity
import edu.garvenex.shoppath.views.usuario.UsuarioFragment
import io.reactivex.plugins.RxJavaPlugins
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
        // The cast throws if the user button led anywhere but the profile.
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
        // Under the class's native graphics mode this writes real PNG bytes for the picker to
        // decode; PNG is lossless and ignores the quality of 100.
        FileOutputStream(file).use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    @Test
    fun theProfileSavesAChangedNameAndAPickedPhotoAndShowsThemAgain() {
        // nombre starts empty and imagen holds the text null, not a missing value.
        seed("Usuarios", "ana@examplecom", UsuarioItem("ana@example.com", "", "null"))
        val main = startMain()
        main.openProfile()
        assertEquals("ana@example.com", main.findViewById<TextView>(R.id.lblEmailUsuario).text.toString())
        assertEquals("", main.name().text.toString())

        // With the name empty, tapping the photo must flag the field and toast faltan_datos,
        // starting no picker.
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
        // A 40 by 40 PNG returned as RESULT_OK plays the user's pick.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png())))
        idle()
        val foto = stored("Usuarios/ana@examplecom/imagen").toString()
        // The URL must end in the user's folder, with the @ encoded as %40, and point to a real
        // file.
        assertTrue(foto, foto.endsWith("/shoppath-storage/Fotos_Usuarios/ana%40example.com/blob") && File(Uri.parse(foto).path!!).isFile)
        // The upload also stores the name typed before it, first letter raised: beatriz becomes
        // Beatriz.
        assertEquals(mapOf("email" to "ana@example.com", "nombre" to "Beatriz", "imagen" to foto), stored("Usuarios/ana@examplecom"))

        main.name().setText("Bea")
        main.saveProfile()
        assertEquals(app.getString(R.string.grabado_ok), toast())
        // Saving the name alone keeps the photo URL the upload stored.
        assertEquals(mapOf("email" to "ana@example.com", "nombre" to "Bea", "imagen" to foto), stored("Usuarios/ana@examplecom"))

        main.drawer(R.id.menu_listas)
        val again = main.openProfile()
        assertEquals("Bea", main.name().text.toString())
        // Reopened from another screen, the profile shows the saved name and holds the stored URL
        // as foto.
        assertEquals(foto, again.foto)
    }

    @Test
    fun leavingTheProfileBeforeItsUserIsReadLeavesTheNextScreenStanding() {
        seed("Usuarios", "ana@examplecom", UsuarioItem("ana@example.com", "Ana", "null"))
        val errors = mutableListOf<Throwable>()
        // Errors that reach no subscriber land here, so an answer delivered to a gone fragment
        // would show up in errors.
        RxJavaPlugins.setErrorHandler { errors.add(it) }
        val main = startMain()
        val profile = UsuarioFragment().apply {
            arguments = Bundle().apply { putString("Email", "ana@example.com"); putString("Foto", "null"); putString("Nombre", "") }
        }
        // Both replacements run at once with commitNow, so the profile is gone before its read can
        // answer.
        main.supportFragmentManager.beginTransaction().replace(R.id.container_fragment, profile).commitNow()
        main.supportFragmentManager.beginTransaction().replace(R.id.container_fragment, ListasListaFragment()).commitNow()
        idle()   // the profile's answer arrives after it has gone
        assertTrue(main.fragment() is ListasListaFragment)
        assertEquals(emptyList<Throwable>(), errors)
    }

    @Test
    fun aPhotoThatCannotBeUploadedSaysSoAndLeavesTheProfileAsItWas() {
        seed("Usuarios", "eva@examplecom", UsuarioItem("eva@example.com", "Eva", "null"))
        // The bucket refuses the place of Eva's photo: a file stands where its folder would go.
        val blocked = File(System.getProperty("java.io.tmpdir"), "shoppath-storage/Fotos_Usuarios/eva@example.com")
        // deleteRecursively clears whatever an earlier run left there; mkdirs makes
        // Fotos_Usuarios, and writeText puts an empty file where the upload needs a folder.
        blocked.deleteRecursively()
        blocked.parentFile!!.mkdirs()
        blocked.writeText("")
        try {
            val main = startMain("eva@example.com")
            // Eva already has a name, so tapping the photo opens the picker at once.
            main.openProfile()
            main.findViewById<android.view.View>(R.id.imgUsuario).performClick()
            idle()
            val request = shadowOf(main).nextStartedActivityForResult
            shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png())))
            idle()
            assertEquals(app.getString(R.string.error), toast())
            // Nothing may change: the name stays Eva and imagen stays null.
            assertEquals(mapOf("email" to "eva@example.com", "nombre" to "Eva", "imagen" to "null"), stored("Usuarios/eva@examplecom"))
        } finally {
            // Deleting the blocking file keeps it from failing Eva's uploads in later runs.
            blocked.delete()
        }
    }
}
