/*
 * Base class for the screen tests. Every test starts with emptied database and sign-in singletons,
 * reset MyApplication fields and an active Wi-Fi network. The helpers idle the main looper after
 * each step, so the next assertion sees the step's results. Subclasses write records with seed,
 * read them back with stored, open MainActivity with startMain, and reach drawer entries,
 * fragments and rows through the extensions.
 */
package edu.garvenex.shoppath

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import edu.garvenex.shoppath.auxiliares.MyApplication
import edu.garvenex.shoppath.views.main.MainActivity
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * What every job's test shares: a fresh database and sign-in service, a device on Wi-Fi, and the
 * steps a user takes (sign in, open a drawer entry, tap a row). Rx's io work runs at once on the
 * calling thread, so that idling the main looper brings every answer to the screen.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun freshApp() {
        // Trampoline runs io-scheduled work at once on the subscribing thread. resetRx removes the
        // handler after each test, because RxJavaPlugins is global.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        FirebaseDatabase.getInstance().resetForTesting()
        FirebaseAuth.getInstance().resetForTesting()
        // These MyApplication fields are static and outlive a test, so each one is set back to the
        // state of a fresh start.
        MyApplication.arrancando = true
        MyApplication.usuarioActual = ""
        MyApplication.pantallaActual = ""
        MyApplication.listaActual = ""
        // The active network gets Wi-Fi capabilities, so code that checks connectivity finds the
        // device online.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
    }

    @After
    fun resetRx() = RxJavaPlugins.reset()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** The text of the snackbar on show, once it has come in. */
    fun Activity.snackbar(): String? {
        // Advances main-looper time by 500 ms so the snackbar is on show before its text is looked
        // up; the result is null when there is no snackbar.
        idleFor(500)
        return window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
    }

    /** Writes a record as the app's own writes leave it: the object's fields under table/id. */
    fun seed(table: String, id: String, item: Any) {
        FirebaseDatabase.getInstance().getReference(table).child(id).setValue(item)
        idle()
    }

    /** A stored value, read back as the app reads it. */
    fun stored(path: String): Any? {
        var value: Any? = null
        // The listener fires during idle(). The value stays null when the path holds nothing or
        // the read is cancelled.
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object :
            com.google.firebase.database.ValueEventListener {
            override fun onDataChange(snapshot: com.google.firebase.database.DataSnapshot) { value = snapshot.value }
            override fun onCancelled(error: com.google.firebase.database.DatabaseError) {}
        })
        idle()
        return value
    }

    /** The main screen as sign-in opens it for a returning (or new) user. */
    fun startMain(email: String = "ana@example.com", nuevo: Boolean = false): MainActivity {
        // Extras as sign-in passes them; Foto is the string null, not a null value.
        val datos = Bundle().apply {
            putString("Email", email)
            putString("Nombre", "")
            putString("Foto", "null")
            putBoolean("Nuevo", nuevo)
        }
        // setup() takes the activity through create, start and resume before the looper is idled.
        val activity = Robolectric.buildActivity(MainActivity::class.java, MainActivity.getLaunchIntent(app, datos)).setup().get()
        idle()
        return activity
    }

    fun MainActivity.drawer(itemId: Int) {
        // Runs the drawer item's action as a tap would, without opening the drawer.
        findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(itemId, 0)
        idle()
    }

    fun Activity.fragment(): Fragment? =
        (this as androidx.fragment.app.FragmentActivity).supportFragmentManager.findFragmentById(R.id.container_fragment)

    /** Shows [fragment] in the main screen's container, as the app's own screens open each other. */
    fun MainActivity.open(fragment: Fragment): Fragment {
        // commitNow applies the replacement at once instead of on a later looper pass.
        supportFragmentManager.beginTransaction().replace(R.id.container_fragment, fragment).commitNow()
        idle()
        return fragment
    }

    /** The row at [position] of a list, laid out as on screen. */
    fun RecyclerView.row(position: Int): View {
        // Measures and lays out at a fixed 1080 x 4000 px so rows are bound. A position whose row
        // falls below that height has no view holder, and the !! then throws.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * As on a device: Picasso's provider (which hands Picasso the context) exists from the start, not
     * from first use; a spinner reports a selection once laid out, with the selected row's view.
     */
    @Before
    fun likeADevice() {
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
    }
}
