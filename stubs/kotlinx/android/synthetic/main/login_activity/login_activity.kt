// Stands in for kotlinx.android.synthetic (the Kotlin Android Extensions compiler plugin, which
// cannot run here): plain findViewById accessors for the views of this layout that the app uses.
package kotlinx.android.synthetic.main.login_activity

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar

import edu.garvenex.shoppath.R

/**
 * A missing view throws here on access, but the plugin's accessor gives null.
 */
val Activity.bot_login: Button get() = findViewById<Button>(R.id.bot_login)!!
val Activity.bot_crear: Button get() = findViewById<Button>(R.id.bot_crear)!!
val Activity.bot_google: Button get() = findViewById<Button>(R.id.bot_google)!!
val Activity.txEmail: EditText get() = findViewById<EditText>(R.id.txEmail)!!
val Activity.txPassword: EditText get() = findViewById<EditText>(R.id.txPassword)!!
val Activity.login_progress: ProgressBar get() = findViewById<ProgressBar>(R.id.login_progress)!!
