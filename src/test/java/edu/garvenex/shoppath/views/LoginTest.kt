/*
 * Drives the splash and sign-in screens under Robolectric and checks where each path ends up. The
 * splash screen either hands off to sign-in or stays put when there is no network. Sign-in checks
 * its fields, creates accounts and signs in by e-mail or through a Google result. Every success
 * opens the main screen, whose companion fields user, username and nuevo the tests then read back.
 * The helpers build a started sign-in screen, fill its two fields, click a button and read the
 * next started intent, and each click is followed by idle() so the asynchronous sign-in work has
 * finished before anything is asserted.
 */
package edu.garvenex.shoppath.views

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.google.firebase.auth.FirebaseAuth
import edu.garvenex.shoppath.AppTest
import edu.garvenex.shoppath.R
import edu.garvenex.shoppath.views.login.LoginActivity
import edu.garvenex.shoppath.views.main.MainActivity
import edu.garvenex.shoppath.views.splashscreen.SplashScreenActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Jobs 1 to 4: start, create an account, sign in with e-mail, sign in with Google. */
class LoginTest : AppTest() {

    /**
     * setup() takes the screen through create, start and resume. The idle() after it lets any
     * check started at launch complete, which is how an already signed-in user gets forwarded
     * without typing anything.
     */
    private fun login(): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        idle()
        return activity
    }

    private fun LoginActivity.type(email: String, password: String) {
        findViewById<EditText>(R.id.txEmail).setText(email)
        findViewById<EditText>(R.id.txPassword).setText(password)
    }

    private fun LoginActivity.click(id: Int) {
        findViewById<Button>(id).performClick()
        idle()
    }

    /**
     * Reading the next started activity consumes it, so a later call sees only intents started
     * after this one, and null means nothing was started.
     */
    private fun Activity.opened(): Intent? = shadowOf(this).nextStartedActivity

    @Test
    fun startGoesFromTheSplashScreenToSignInAndASignedInUserStraightToTheMainScreen() {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, splash.opened()!!.component!!.className)
        assertTrue(splash.isFinishing)

        // Creating the account also leaves it signed in. The sign-in screen built next therefore
        // finds a current user and forwards at once.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ana@example.com", "secreto1")
        idle()
        val login = login()
        assertEquals(MainActivity::class.java.name, login.opened()!!.component!!.className)
        assertEquals("ana@example.com", MainActivity.user)
        // nuevo is false because the account existed before the sign-in screen opened.
        assertEquals(false, MainActivity.nuevo)
    }

    @Test
    fun withoutAConnectionTheSplashScreenSaysSoAndStays() {
        val connectivity = app.getSystemService(android.net.ConnectivityManager::class.java)!!
        // Giving the active network null capabilities makes the device look offline to the splash
        // screen.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, null)
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        assertNull(splash.opened())
        assertEquals(app.getString(R.string.sin_conexion), toast())
    }

    @Test
    fun creatingAnAccountChecksTheFieldsThenSignsInAsANewUserWhoseRecordIsWritten() {
        val login = login()
        login.type("", "")
        login.click(R.id.bot_crear)
        assertEquals(app.getString(R.string.error_field_required), login.findViewById<EditText>(R.id.txEmail).error)
        assertEquals(app.getString(R.string.error_field_required), login.findViewById<EditText>(R.id.txPassword).error)
        // Neither value passes: the address has no @, and a five-character password is refused
        // while the six-character one below is accepted.
        login.type("ana.example.com", "abcde")
        login.click(R.id.bot_crear)
        assertEquals(app.getString(R.string.error_invalid_email), login.findViewById<EditText>(R.id.txEmail).error)
        assertEquals(app.getString(R.string.error_invalid_password), login.findViewById<EditText>(R.id.txPassword).error)
        assertNull(login.opened())

        // The address is stored lowercased in the record, while the key under Usuarios keeps its
        // case and drops the dots, as the expected key below shows.
        login.type("Ana@example.com", "abcdef")
        login.click(R.id.bot_crear)
        val main = login.opened()!!
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals(true, MainActivity.nuevo)
        // The user record is written only once the main screen starts from the forwarded intent,
        // so that screen is built before the database is read.
        Robolectric.buildActivity(MainActivity::class.java, main).setup()
        idle()
        assertEquals(mapOf("email" to "ana@example.com", "nombre" to "", "imagen" to "null"), stored("Usuarios/Ana@examplecom"))
    }

    @Test
    fun signingInOpensTheMainScreenAndAWrongPasswordIsRefused() {
        // Signing out right after creating the account makes the sign-in screen wait for input
        // instead of forwarding.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ana@example.com", "secreto1")
        FirebaseAuth.getInstance().signOut()
        val login = login()
        login.type("ana@example.com", "secreto2")
        login.click(R.id.bot_login)
        assertEquals("Authentication failed.", toast())
        // After a refused attempt the sign-in button is enabled again, so the user can retry.
        assertTrue(login.findViewById<Button>(R.id.bot_login).isEnabled)
        assertNull(login.opened())

        login.type("ana@example.com", "secreto1")
        login.click(R.id.bot_login)
        assertEquals(MainActivity::class.java.name, login.opened()!!.component!!.className)
        assertEquals("ana@example.com", MainActivity.user)
    }

    @Test
    fun googleSignInStartsItsIntentAndItsAccountSignsInAsANewUser() {
        val login = login()
        login.click(R.id.bot_google)
        val request = shadowOf(login).nextStartedActivityForResult
        assertEquals(1, request.requestCode)
        // The JSON gives the account an e-mail and a display name, which the main screen later
        // exposes as user and username.
        val account = GoogleSignInAccount.zaa("""{"id":"7","tokenId":"google-token-7","email":"gil@example.com",
            "displayName":"Gil","expirationTime":9999999999,"obfuscatedIdentifier":"7","grantedScopes":[]}""")
        // The account and a success status travel under these two extra keys, which is where the
        // Google sign-in result is read from.
        val result = Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
        // Delivering a result for the recorded request code 1 plays the part of the Google picker
        // returning to the screen.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, result)
        idle()
        assertEquals(MainActivity::class.java.name, login.opened()!!.component!!.className)
        assertEquals("gil@example.com", MainActivity.user)
        assertEquals("Gil", MainActivity.username)
        assertEquals(true, MainActivity.nuevo)
    }
}
