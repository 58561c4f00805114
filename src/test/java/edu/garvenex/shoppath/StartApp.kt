/*
 * Runs the app's start-up path with no assertions. It marks the network as Wi-Fi and builds the
 * activity named by the package's launch intent. It then builds the activity that the first one
 * started and prints its class, title and visible texts. Finally it draws that screen to a PNG.
 */
package edu.garvenex.shoppath

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

/**
 * The README's start command: starts the launcher activity as Android would on a device with
 * Wi-Fi, follows it to the screen it opens, prints what that screen shows and saves a picture of
 * it to target/start-screen.png. Not a test: surefire runs it only when named with -Dtest.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)

        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // The launcher class is found by name from the launch intent, so this follows whichever
        // activity the manifest declares.
        val launcher = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<android.app.Activity>, launch).setup().get()
        println("Launcher: ${launcher.javaClass.simpleName}")
        // Robolectric only records the started intent, so the next activity is built by hand. A
        // launcher that starts nothing, such as one that only shows a toast, ends the run with an
        // error.
        val next = shadowOf(launcher).nextStartedActivity ?: error("the launcher opened no screen")
        val screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<android.app.Activity>, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("Screen: ${screen.javaClass.simpleName} (${screen.title})")
        val root = screen.window.decorView
        printTexts(root)

        // After setup the decor view has been laid out, so its width and height size the bitmap;
        // native graphics mode makes draw produce real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: ${file.absolutePath}")
    }

    private fun printTexts(view: View) {
        // A view that is not visible returns at once, so none of its children are printed either.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            // A view without an id is printed with an empty name.
            val name = if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else ""
            // The hint is shown only for an empty EditText, the one case in which a user would see
            // it.
            val hint = if (view is EditText && view.text.isEmpty()) " (hint: ${view.hint})" else ""
            println("  ${view.javaClass.simpleName} $name: ${view.text}$hint")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
