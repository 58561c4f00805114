// Stand-in for the ImagePicker library (com.github.dhaval2404.imagepicker), which no registry here
// serves: lets the user pick an image through the system's picker (ACTION_GET_CONTENT), crops it
// square, bounds its size, compresses it into a file in the cache dir and hands that file's Uri
// to the calling fragment's onActivityResult.
package com.github.dhaval2404.imagepicker

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.Fragment
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

object ImagePicker {
    /** The result code of a failed pick; getError gives its text. */
    const val RESULT_ERROR = 64

    /** The request code the calling fragment's onActivityResult receives. */
    const val REQUEST_CODE = 2701

    internal const val EXTRA_ERROR = "imagepicker.error"

    @JvmStatic
    fun with(fragment: Fragment): Builder = Builder(fragment)

    @JvmStatic
    fun getError(data: Intent?): String = data?.getStringExtra(EXTRA_ERROR) ?: "Unknown error"

    class Builder internal constructor(private val fragment: Fragment) {
        private val options = Bundle()

        fun cropSquare(): Builder = apply { options.putBoolean(ImagePickerFragment.CROP, true) }

        /** Bounds the result's file to [maxSize] KB. */
        fun compress(maxSize: Int): Builder = apply { options.putInt(ImagePickerFragment.MAX_KB, maxSize) }

        fun maxResultSize(width: Int, height: Int): Builder = apply {
            options.putInt(ImagePickerFragment.MAX_WIDTH, width)
            options.putInt(ImagePickerFragment.MAX_HEIGHT, height)
        }

        /** Opens the system's picker for a headless child of the fragment, which answers it. */
        fun start() {
            // Goes straight to the system's gallery picker here, while the library by default
            // first lets the user choose between camera and gallery.
            val picker = ImagePickerFragment().apply { arguments = Bundle(options) }
            fragment.childFragmentManager.beginTransaction().add(picker, "ImagePicker").commitNow()
        }
    }
}

/**
 * A fragment without a view, added to the calling fragment's child fragments: it starts the
 * system's picker, turns the picked image into the result file and passes the answer to its
 * parent's onActivityResult, then removes itself.
 */
class ImagePickerFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val pick = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
            startActivityForResult(pick, PICK)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val picked = data?.data
        val (code, answer) = when {
            resultCode != Activity.RESULT_OK -> Activity.RESULT_CANCELED to null
            picked == null -> ImagePicker.RESULT_ERROR to error("No image was picked")
            else -> try {
                Activity.RESULT_OK to Intent().setData(resultFile(picked))
            } catch (e: Exception) {
                ImagePicker.RESULT_ERROR to error(e.message ?: e.toString())
            }
        }
        val caller = parentFragment
        requireFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss()
        caller?.onActivityResult(ImagePicker.REQUEST_CODE, code, answer)
    }

    private fun error(text: String) = Intent().putExtra(ImagePicker.EXTRA_ERROR, text)

    private fun resultFile(source: Uri): Uri {
        val options = requireArguments()
        var image: Bitmap = requireContext().contentResolver.openInputStream(source)?.use { BitmapFactory.decodeStream(it) }
            ?: throw IOException("The picked file is not an image")
        if (options.getBoolean(CROP)) {
            val side = minOf(image.width, image.height)
            // Takes the centred square without asking, whereas the library opens a crop screen
            // where the user frames it.
            image = Bitmap.createBitmap(image, (image.width - side) / 2, (image.height - side) / 2, side, side)
        }
        val maxWidth = options.getInt(MAX_WIDTH)
        val maxHeight = options.getInt(MAX_HEIGHT)
        if (maxWidth > 0 && maxHeight > 0 && (image.width > maxWidth || image.height > maxHeight)) {
            val scale = minOf(maxWidth.toFloat() / image.width, maxHeight.toFloat() / image.height)
            image = Bitmap.createScaledBitmap(
                image, maxOf(1, (image.width * scale).toInt()), maxOf(1, (image.height * scale).toInt()), true
            )
        }
        // JPEG, its quality lowered step by step until the file fits in the compress bound.
        val maxBytes = options.getInt(MAX_KB) * 1024L
        var quality = 100
        var bytes = jpeg(image, quality)
        while (maxBytes > 0 && bytes.size > maxBytes && quality > 10) {
            quality -= 10
            bytes = jpeg(image, quality)
        }
        val file = File(File(requireContext().cacheDir, "image_picker"), "IMG_${System.currentTimeMillis()}.jpg")
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
        return Uri.fromFile(file)
    }

    private fun jpeg(image: Bitmap, quality: Int): ByteArray =
        ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()

    internal companion object {
        const val PICK = 1
        const val CROP = "crop"
        const val MAX_KB = "maxKb"
        const val MAX_WIDTH = "maxWidth"
        const val MAX_HEIGHT = "maxHeight"
    }
}
