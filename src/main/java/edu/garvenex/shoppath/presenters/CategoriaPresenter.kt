/*
 * Presents one category to its view: reading it by id, checking its name is unique, getting a new
 * id, uploading an image and saving it. Each public call first copies its arguments into shared
 * fields, because the private observable builders read those fields as soon as they are called.
 * Every request runs on the io scheduler, reports on the main thread, and is added to one
 * CompositeDisposable. Creating a category is a chain: buscarCategoria checks the name, its
 * observer calls nuevoIdCategoria, and that observer calls grabarCategoria with the new id and the
 * fields buscarCategoria stored.
 */
package edu.garvenex.shoppath.presenters

import android.net.Uri
import android.text.TextUtils
import android.widget.ImageView

import com.google.firebase.database.DataSnapshot

import edu.garvenex.shoppath.R
import edu.garvenex.shoppath.auxiliares.RemoteDataSource
import edu.garvenex.shoppath.auxiliares.Utilidades
import edu.garvenex.shoppath.models.CategoriaItem
import edu.garvenex.shoppath.views.categorias.categoria.CategoriaContract

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import java.util.Locale

class CategoriaPresenter(
  private var viewInterface: CategoriaContract.ViewInterface,
  private var remoteDataSource: RemoteDataSource
) : CategoriaContract.PresenterInterface {

  private val compositeDisposable = CompositeDisposable()
  private var categoria: CategoriaItem? = null
  /**
   * The fields below are the shared state between the entry points and the observers, so a later
   * call overwrites values a pending chain still uses.
   */
  private var idCategoria: String = ""
  private var nom: String = ""
  private var imgn: String? = ""
  private var edt: String? = ""
  private var edita: Boolean = false
  /**
   * Only grabarImagen assigns this, and only the image upload reads it afterwards.
   */
  private lateinit var imgv : ImageView
  private var ubicacion: String =""
  // leer de categorias

  private fun getCategoriaRemoteObservable(): Observable<DataSnapshot> {
    // Queries the Categorias node with idCategoria on the "id" key, so leerCategoria must set
    // idCategoria before calling this.
    return remoteDataSource.BusquedaSimple("Categorias", idCategoria, "id")
  }

  private fun getCategoriaRemoteObserver(): DisposableObserver<DataSnapshot> {
    return object : DisposableObserver<DataSnapshot>() {
      override fun onNext(datos: DataSnapshot) {
        // Every matching child is shown in turn; an empty snapshot shows nothing, not even a
        // message.
        for (child in datos.children) {
          // The !! throws if a child holds no value.
          val item = child.getValue(CategoriaItem::class.java)!!
          viewInterface.displayCategoria(item)
          viewInterface.displayMsg(R.string.leido_ok)
        }
      }

      override fun onError(e: Throwable) {
        viewInterface.displayMsg(R.string.leido_ko)
      }

      override fun onComplete() {}
    }
  }

  override fun leerCategoria(id: String) {
    idCategoria = id
    val disposable = getCategoriaRemoteObservable()
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribeWith(getCategoriaRemoteObserver())

    compositeDisposable.add(disposable)
  }

  // para grabar
  private fun getGrabarCategoriaRemoteObservable(): Observable<Boolean> {
    return remoteDataSource.grabarCategoria(idCategoria, nom, imgn, edt)
  }

  private fun getGrabarCategoriaRemoteObserver(): DisposableObserver<Boolean> {
    return object : DisposableObserver<Boolean>() {
      override fun onNext(t: Boolean) {
        viewInterface.displayMsg(R.string.grabado_ok)
          // The view is sent back only after a successful save, not on error.
          viewInterface.volver()
      }

      override fun onError(e: Throwable) {
        viewInterface.displayMsg(R.string.grabado_ko)
      }

      override fun onComplete() {}

    }
  }

  override fun grabarCategoria(id: String, nombre: String, imagen: String?, editores: String?) {
    idCategoria = id
    // Only the first character is uppercased: "frutas" becomes "Frutas" and "fRUTAS" becomes
    // "FRUTAS".
    nom = nombre.capitalize(Locale.ROOT)
    imgn = imagen
    edt = editores

    // An empty name makes no remote call and marks the field as required instead.
    if (!TextUtils.isEmpty(nom)) {
      val disposable = getGrabarCategoriaRemoteObservable()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeWith(getGrabarCategoriaRemoteObserver())
      compositeDisposable.add(disposable)
    } else {
      viewInterface.displayError(R.string.error_field_required)
      viewInterface.displayMsg(R.string.faltan_datos)
    }
  }

  // buscar si ella ya existe
  private fun getBuscarCategoriaRemoteObservable(): Observable<Boolean> {
    // Because nom was capitalized first, typing "frutas" is checked as "Frutas" against the
    // "nombre" key.
    return remoteDataSource.existeSiNo("Categorias", nom, "nombre")
  }

  private fun getBuscarCategoriaRemoteObserver(): DisposableObserver<Boolean> {
    return object : DisposableObserver<Boolean>() {
      override fun onNext(existe: Boolean) {
        // If the name is free, an edit saves under the current id, while a new category first gets
        // a fresh id whose observer then saves it.
        if (!existe) {
          if (edita) {
            grabarCategoria(idCategoria, nom, imgn, edt)
          } else {
            nuevoIdCategoria()
          }
        } else {
          // A taken name stops the chain here, so nothing is saved.
          viewInterface.displayError(R.string.categoria_existe)
        }
      }

      override fun onError(e: Throwable) {
        viewInterface.displayMsg(R.string.grabado_ko)
      }

      override fun onComplete() {}
    }
  }

  override fun buscarCategoria(
    id: String,
    nombre: String,
    imagen: String?,
    editores: String?,
    editando: Boolean
  ) {
    idCategoria = id
    nom = nombre.capitalize(Locale.ROOT)
    imgn = imagen
    edt = editores
    // edita decides in the observer whether to reuse idCategoria or request a new one.
    edita = editando
    val disposable = getBuscarCategoriaRemoteObservable()
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribeWith(getBuscarCategoriaRemoteObserver())
    compositeDisposable.add(disposable)
  }

  private fun getImagenRemoteObservable(): Observable<Uri> {
    return Utilidades.subirImagenFirebase(ubicacion, imgv)
  }

  private fun getImagenRemoteObserver(): DisposableObserver<Uri> {
    return object : DisposableObserver<Uri>() {
      override fun onNext(t: Uri) {
        viewInterface.displayMsg(R.string.img_subida_ok)
        // The uploaded image's Uri goes to the view, which can pass it later as the imagen
        // argument.
        viewInterface.asignaImagen(t)
      }

      override fun onError(e: Throwable) {
          viewInterface.displayMsg(R.string.error)
      }

      override fun onComplete() {}
    }
  }

  /**
   * Only ubi and img feed the upload; nombre is stored without capitalizing, and the other
   * arguments just overwrite the shared fields.
   */
  override fun grabarImagen(id: String, nombre: String, ubi: String, edi:String, img: ImageView) {
    imgv = img
    ubicacion = ubi
    nom = nombre
    idCategoria = id
    edt = edi
    val disposable = getImagenRemoteObservable()
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribeWith(getImagenRemoteObserver())
    compositeDisposable.add(disposable)
  }

  // obtener nuevo ID
  private fun getNuevoIdRemoteObservable(): Observable<String> {
    return remoteDataSource.nuevoId("Categorias")
  }

  private fun getNuevoIdRemoteObserver(): DisposableObserver<String> {
    return object : DisposableObserver<String>() {

      override fun onNext(id_nuevo: String) {
        // The new id replaces the stored one, while name, image and editors come from the fields
        // set by buscarCategoria.
        grabarCategoria(id_nuevo, nom, imgn, edt)
      }

      override fun onError(e: Throwable) {
        viewInterface.displayMsg(R.string.grabado_ko)
      }

      override fun onComplete() {}
    }
  }

  override fun nuevoIdCategoria() {
    val disposable = getNuevoIdRemoteObservable()
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribeWith(getNuevoIdRemoteObserver())
    compositeDisposable.add(disposable)
  }
}
