/*
 * Signs a user in with Firebase, by email and password or through a Google account, and hands the
 * user's details to MainActivity in a Bundle with Email, Foto, Nombre and Nuevo keys. onStart
 * skips the screen when Firebase already has a current user. The login and create buttons first
 * run checkTextos, which sets the shared cancel and focusView fields. If the check passes, the
 * buttons are disabled and an asynchronous Firebase call starts. Its completion callback either
 * launches MainActivity or shows a toast and re-enables the buttons. The Google path runs signIn,
 * then onActivityResult, then firebaseAuthWithGoogle.
 */
package edu.garvenex.shoppath.views.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider

import edu.garvenex.shoppath.R
import edu.garvenex.shoppath.auxiliares.Utilidades
import edu.garvenex.shoppath.views.main.MainActivity
import kotlinx.android.synthetic.main.login_activity.*

class LoginActivity : AppCompatActivity() {

    // Both are set in configureGoogleSignIn during onCreate, before any button can call signIn.
    lateinit var mGoogleSignInOptions: GoogleSignInOptions
    lateinit var mGoogleSignInClient: GoogleSignInClient
    // onActivityResult matches this request code to recognise the Google sign-in result.
    val RC_SIGN_IN = 1

    // checkTextos only ever sets cancel to true, so each click handler resets it after use;
    // otherwise every later click would be refused.
    var cancel: Boolean = false
    // Holds the last field that failed in checkTextos, which is checked after cancel and is
    // non-null whenever cancel is true.
    var focusView: View? = null
    // Assigned at the end of onCreate; it is read only from click-driven calls, which run after
    // onCreate.
    private lateinit var firebaseAuth: FirebaseAuth

    companion object {
        fun getLaunchIntent(from: Context) = Intent(from, LoginActivity::class.java)
            .apply {
                // CLEAR_TASK together with NEW_TASK makes this activity the only one left in its
                // task.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_activity)

        configureGoogleSignIn()
        setupUI()
        firebaseAuth = FirebaseAuth.getInstance()

    }

    private fun configureGoogleSignIn() {
        mGoogleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()

        mGoogleSignInClient = GoogleSignIn.getClient(this, mGoogleSignInOptions)
    }

    override fun onStart() {
        super.onStart()
        val firebaseAuth = FirebaseAuth.getInstance()
        val currentUser = firebaseAuth.currentUser

        // A user who is already signed in goes straight to MainActivity with Nuevo false, and this
        // activity finishes. In Kotlin, toString on a null photoUrl or displayName gives the text
        // "null".
        if (currentUser != null) {
            val bundle = Bundle().apply {
                putString("Email", currentUser.email)
                putString("Foto", currentUser.photoUrl.toString())
                putString("Nombre", currentUser.displayName.toString())
                putBoolean("Nuevo", false)
            }
            startActivity(MainActivity.getLaunchIntent(this, bundle))
            finish()
        }
    }

    private fun setupUI() {
        bot_login.setOnClickListener {
            checkTextos()
            if (cancel) {
                // Every branch in checkTextos that sets cancel also sets focusView, so the !! here
                // finds a value.
                focusView!!.requestFocus()
                cancel = false
            } else {
                // The buttons stay disabled until a failure callback calls activaBotones(true);
                // the success paths do not re-enable them.
                activaBotones(false)
                // nuevo is false because this is a plain sign-in to an existing account.
                signInEmailPass(txEmail.text.toString().trim(), txPassword.text.toString().trim(),false)
                Utilidades.Teclado(this,false)
            }
        }
        bot_crear.setOnClickListener {
            checkTextos()
            if (cancel) {
                focusView!!.requestFocus()
                cancel = false
            } else {
                activaBotones(false)
                createWithEmailAndPassword(
                    txEmail.text.toString().trim(),
                    txPassword.text.toString().trim()
                )
                Utilidades.Teclado(this,false)
            }
        }
        // The Google path skips checkTextos because no typed fields are used.
        bot_google.setOnClickListener {
            activaBotones(false)
            signIn()
        }
    }

    private fun signIn() {
        val signInIntent = mGoogleSignInClient.signInIntent
        Utilidades.showProgress(true, login_progress)
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for any other request code are ignored.
        when (requestCode) {
            RC_SIGN_IN -> {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                try {
                    // getResult throws ApiException when Google sign-in failed; the catch hides
                    // the progress and re-enables the buttons.
                    val account = task.getResult(ApiException::class.java)
                    if (account != null) {
                        firebaseAuthWithGoogle(account)
                    }
                } catch (e: ApiException) {
                    Toast.makeText(this, "Google sign in failed:(", Toast.LENGTH_LONG).show()
                    Utilidades.showProgress(false, login_progress)
                    activaBotones(true)
                }
            }
        }
    }

    private fun firebaseAuthWithGoogle(acct: GoogleSignInAccount) {
        // The ID token is available because configureGoogleSignIn called requestIdToken; the
        // access token argument is null.
        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
        Utilidades.showProgress(true, login_progress)

        // Unlike the email paths, this listener is registered without the activity, so it is not
        // tied to the activity's lifecycle.
        firebaseAuth.signInWithCredential(credential).addOnCompleteListener {
            if (it.isSuccessful) {
                val bundle = Bundle().apply {
                    putString("Email", acct.email)
                    putString("Foto", acct.photoUrl.toString())
                    putString("Nombre", acct.displayName.toString())
                    // Nuevo is true on every successful Google sign-in, whether or not the account
                    // is new.
                    putBoolean("Nuevo", true)
                }
                startActivity(MainActivity.getLaunchIntent(this, bundle))
                Utilidades.showProgress(false, login_progress)
            } else {
                Toast.makeText(this, "Google sign in failed:(", Toast.LENGTH_LONG).show()
                Utilidades.showProgress(false, login_progress)
                activaBotones(true)
            }
        }
    }

    // nuevo is passed straight into the Bundle: the login button sends false, and
    // createWithEmailAndPassword sends true after it creates the account.
    private fun signInEmailPass(email: String, password: String, nuevo: Boolean) {
        Utilidades.showProgress(true, login_progress)

        firebaseAuth.signInWithEmailAndPassword(email, password)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    Log.d("Firebase_Login", "signInWithEmail:success")
                    val bundle = Bundle().apply {
                        putString("Email", email)
                        putString("Nombre", "")
                        // Foto is the literal text "null", the same text that toString gives for a
                        // null photoUrl in the other paths.
                        putString("Foto", "null")
                        putBoolean("Nuevo", nuevo)
                    }
                    startActivity(MainActivity.getLaunchIntent(this, bundle))
                    Utilidades.showProgress(false, login_progress)
                } else {
                    Log.w("Firebase_Login", "signInWithEmail:failure", task.exception)
                    Toast.makeText(
                        baseContext, "Authentication failed.",
                        Toast.LENGTH_SHORT
                    ).show()
                    Utilidades.showProgress(false, login_progress)
                    activaBotones(true)
                }
            }
    }

    // This is called from bot_crear only after checkTextos has passed.
    fun createWithEmailAndPassword(email: String, password: String) {
        Utilidades.showProgress(true, login_progress)
        firebaseAuth.createUserWithEmailAndPassword(email, password)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    Log.d("Firebase_Login", "createUserWithEmail:success")
                    // After the account is created it is signed in again with nuevo = true, so
                    // MainActivity sees a new user. The sign-in shows the progress again until it
                    // answers.
                    Utilidades.showProgress(false, login_progress)
                    signInEmailPass(email, password,true)
                } else {
                    Log.w("Firebase_Login", "createUserWithEmail:failure", task.exception)
                    Toast.makeText(
                        baseContext, "Authentication failed. ${task.exception}",
                        Toast.LENGTH_SHORT
                    ).show()
                    Utilidades.showProgress(false, login_progress)
                    activaBotones(true)
                }
            }

    }

    //Funcions trafic botones
    fun activaBotones(activa: Boolean) {
        // false disables all three buttons and true enables them, so no second request can start
        // while one is running.
        if (!activa) {
            bot_crear.isEnabled = false
            bot_login.isEnabled = false
            bot_google.isEnabled = false
        } else {
            bot_crear.isEnabled = true
            bot_login.isEnabled = true
            bot_google.isEnabled = true
        }
    }

    //Funcions txGroup
    private fun isPasswordValid(password: String): Boolean {
        // The password needs more than five characters: "abcde" (5) fails and "abcdef" (6) passes.
        return password.length > 5
    }

    // Sets an error on each bad field and never clears cancel itself. The email is checked last,
    // so focusView ends on the email when both fields fail. For example, an empty password and a
    // bad email get two errors, and focus goes to the email.
    private fun checkTextos() {
        // A password that is typed but too short gets the invalid message; an empty one falls to
        // the required message in the else branch.
        if (!TextUtils.isEmpty(txPassword.text) && !isPasswordValid(txPassword.text.toString())) {
            txPassword.error = getString(R.string.error_invalid_password)
            focusView = txPassword
            cancel = true
        } else {
            if (TextUtils.isEmpty(txPassword.text)) {
                txPassword.error = getString(R.string.error_field_required)
                focusView = txPassword
                cancel = true
            }
        }
        if (TextUtils.isEmpty(txEmail.text)) {
            txEmail.error = getString(R.string.error_field_required)
            focusView = txEmail
            cancel = true
        } else {
            // The email format check is left to Utilidades.isEmailValid.
            if (!Utilidades.isEmailValid(txEmail.text.toString())) {
                txEmail.error = getString(R.string.error_invalid_email)
                focusView = txEmail
                cancel = true
            }
        }
    }
}
