/*
 * Shows a user's profile and lets them rename it or change its photo through UsuarioPresenter,
 * which answers through displayUsuario, displayMsg and displayError. onCreate reads the arguments
 * and asks for the user by email. onActivityCreated fills the fields from the arguments, and a
 * later displayUsuario overwrites them. The foto field is shared: the arguments set it,
 * displayUsuario may replace it, and accionBoton sends it with the typed name to setUsuario once
 * the save button's animation ends. Tapping the photo opens ImagePicker only when the name is not
 * empty, and onActivityResult passes the picked image to setRemoteImage.
 */
package edu.garvenex.shoppath.views.usuario

import android.animation.Animator
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.github.dhaval2404.imagepicker.ImagePicker
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.squareup.picasso.Picasso

import edu.garvenex.shoppath.R
import edu.garvenex.shoppath.auxiliares.IOnBackPressed
import edu.garvenex.shoppath.auxiliares.RemoteDataSource
import edu.garvenex.shoppath.auxiliares.Utilidades
import edu.garvenex.shoppath.models.UsuarioItem
import edu.garvenex.shoppath.presenters.UsuarioPresenter
import edu.garvenex.shoppath.views.listas.listasLista.ListasListaFragment

class UsuarioFragment : Fragment(), UsuarioContract.ViewInterface, IOnBackPressed {

    //data received from the fragment arguments
    var email=""
    var nuevo=false
    /**
     * When true, onActivityCreated disables the email label, the name field and the photo, so the
     * profile cannot be edited and no new photo can be picked.
     */
    var google=false
    var nombre=""
    /**
     * Photo location sent with setUsuario; in onActivityCreated the text "null" means no photo and
     * shows the default drawable.
     */
    var foto=""

    /**
     * Created in onCreate; because the property is lateinit, any presenter call made before that
     * throws.
     */
    private lateinit var usuarioPresenter: UsuarioContract.PresenterInterface

    lateinit var fragmentTransaction: FragmentTransaction

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // Email, Foto and Nombre must all be in the arguments, because !! throws on a missing
            // key; Nuevo reads as false when absent.
            email = it.getString("Email")!!
            foto = it.getString("Foto")!!
            nombre=it.getString("Nombre")!!
            nuevo=it.getBoolean("Nuevo")
        }

        val repository = RemoteDataSource()

        usuarioPresenter = UsuarioPresenter(this, repository)
        // The answer arrives through displayUsuario, which shows it only while the view exists, so
        // it has to be delivered after onCreateView.
        usuarioPresenter.getUsuario(email)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view =inflater.inflate(R.layout.usuario_fragment, container, false)

        activity?.title = "Shoppath - Usuario"
        // One interpolator is shared by both rotation stages of the save button.
        val interpolator = AnimationUtils.loadInterpolator(context, android.R.interpolator.fast_out_slow_in)
        //boton guardar datos
        view.findViewById<FloatingActionButton>(R.id.fab_grabar).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                // v is the button itself, so this lookup returns v. It turns 360 degrees in 300 ms
                // and then back to 0 in 100 ms, so the save starts about 400 ms after the tap.
                v.findViewById<FloatingActionButton>(R.id.fab_grabar).animate()
                    .rotation(360f).setInterpolator(interpolator).setDuration(300)
                    .setListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(p0: Animator) {

                        }
                        override fun onAnimationEnd(p0: Animator) {
                            v.findViewById<FloatingActionButton>(R.id.fab_grabar).animate()
                                .rotation(0f).setInterpolator(interpolator).setDuration(100)
                                .setListener(object : Animator.AnimatorListener {
                                    override fun onAnimationStart(p0: Animator) {

                                    }
                                    override fun onAnimationEnd(p0: Animator) {
                                        // The save runs only after the second rotation stage ends.
                                        accionBoton()
                                    }
                                    override fun onAnimationCancel(p0: Animator) {
                                    }
                                    override fun onAnimationRepeat(p0: Animator) {
                                    }
                                })
                        }
                        override fun onAnimationCancel(p0: Animator) {
                        }
                        override fun onAnimationRepeat(p0: Animator) {
                        }
                    })

            }
        })

        //boton cambiar foto
        view.findViewById<ImageView>(R.id.imgUsuario).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                // Shadows the nombre field, so the check uses what is typed now, not the argument
                // value.
                val nombre = view.findViewById<EditText>(R.id.etNombreUsuario)

                // que el nombre no esté vacío
                if (!TextUtils.isEmpty(nombre.text.toString())) {

                    // Started from the fragment, so the picked image comes back to this fragment's
                    // onActivityResult.
                    ImagePicker.with(this@UsuarioFragment)
                        .cropSquare()
                        .compress(1024)
                        .maxResultSize(150, 150)	//Final image resolution will be less than 150

                        .start()
                }else{
                    // Marks the name field with an error and also shows a toast.
                    displayError(R.string.error_field_required)
                    displayMsg(R.string.faltan_datos)
                }
            }
        })
        return view



    }

    override fun onBackPressed(): Boolean {
        //volver a la lista de listas
        fragmentTransaction = requireActivity().supportFragmentManager.beginTransaction()
        // Replaces this screen with a new list fragment, and the transaction is committed without
        // adding to the back stack.
        fragmentTransaction.replace(R.id.container_fragment, ListasListaFragment()).commit()

        //activar menu
        Utilidades.activarBotonesMenu(requireActivity())


        return false
    }

    //acciones onClick - actualizar/crear registro
    fun accionBoton() {

        // The name comes from the field at save time, while foto may already have been replaced by
        // displayUsuario.
        val nombre = requireView().findViewById<EditText>(R.id.etNombreUsuario)

        usuarioPresenter.setUsuario(nombre.text.toString(),foto)

        Utilidades.Teclado(requireActivity(),false)

    }

    /**
     * Runs after onCreateView, so the view exists. These values come from the arguments and are
     * overwritten if displayUsuario arrives later.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        //pasar datos a campos(control acceso)

        if(google){
            requireView().findViewById<TextView>(R.id.lblEmailUsuario).isEnabled=false
            requireView().findViewById<EditText>(R.id.etNombreUsuario).isEnabled=false
            requireView().findViewById<ImageView>(R.id.imgUsuario).isEnabled=false
        }

        requireView().findViewById<TextView>(R.id.lblEmailUsuario).text=email
        requireView().findViewById<EditText>(R.id.etNombreUsuario).setText(nombre)

        // Only the exact text "null" selects the default drawable here.
        if(foto!="null"){
            //mostrar imagen
            Picasso.get().load(foto).into(requireView().findViewById<ImageView>(R.id.imgUsuario))
        }else{
            //mostrar imagen default
            Picasso.get().load(R.drawable.usuario).into(requireView().findViewById<ImageView>(R.id.imgUsuario))
        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // There are three outcomes: OK uploads the image, ImagePicker.RESULT_ERROR shows the
        // picker's error text, and any other result, such as a cancel, shows the cancelled-task
        // message.
        if (resultCode == Activity.RESULT_OK) {

            val uri: Uri? = data?.data

            // The picked image is shown first, so the ImageView handed to setRemoteImage already
            // holds it.
            requireView().findViewById<ImageView>(R.id.imgUsuario).setImageURI(uri)

            // The storage path is Fotos_Usuarios/ followed by the email label text, so every photo
            // picked for the same email uses the same path.
            val direccion="Fotos_Usuarios/"+requireView().findViewById<TextView>(R.id.lblEmailUsuario).text.toString()
            // Email and name are read from the screen, so they reflect displayUsuario and any
            // typing, not the arguments.
            val email = requireView().findViewById<TextView>(R.id.lblEmailUsuario).text.toString()
            val nombre = requireView().findViewById<EditText>(R.id.etNombreUsuario).text.toString()
            val img = requireView().findViewById<ImageView>(R.id.imgUsuario)

            usuarioPresenter.setRemoteImage(email,nombre,direccion,img)



        } else if (resultCode == ImagePicker.RESULT_ERROR) {
            Toast.makeText(activity, ImagePicker.getError(data), Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(activity, getString(R.string.tarea_cancelada), Toast.LENGTH_SHORT).show()
        }
    }
    override fun displayMsg(id:Int) {
        try {
            // Any exception is swallowed, such as getString failing once the fragment is detached,
            // so a late message is simply not shown.
            Toast.makeText(activity,getString(id),Toast.LENGTH_SHORT).show()
        }
        catch (e:Exception)
        {
        }
    }

    override fun displayUsuario(usuario: UsuarioItem) {
        // The answer may come once the user has left this screen, with no view left to show it in.
        if (view == null) return
        requireView().findViewById<TextView>(R.id.lblEmailUsuario).text=usuario.email
        requireView().findViewById<EditText>(R.id.etNombreUsuario).setText(usuario.nombre.toString())
        // Both "null" and an empty string count as no image. foto is replaced only when a real
        // image is given, so otherwise it keeps the argument value.
        if(usuario.imagen!="null"&&usuario.imagen!=""){
            //mostrar imagen
            Picasso.get().load(usuario.imagen).into(requireView().findViewById<ImageView>(R.id.imgUsuario))
            foto=usuario.imagen.toString()
        }else{
            //mostrar imagen default
            Picasso.get().load(R.drawable.usuario).into(requireView().findViewById<ImageView>(R.id.imgUsuario))
        }
    }
    override fun displayError(id_message: Int) {
            // Unlike displayMsg, this uses requireView and throws if the fragment has no view.
            requireView().findViewById<EditText>(R.id.etNombreUsuario).error = getString(id_message)
        }


    }
