// Stand-in for Firebase Storage (com.google.firebase.storage), which no registry here serves:
// uploads are kept on this machine's disk, in <java.io.tmpdir>/shoppath-storage/<path>/blob (so
// that "a" and "a/b" can both hold an object, as in Firebase), and their download URL is the
// file:// Uri of that file.
package com.google.firebase.storage

import android.app.Activity
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.Executor

/** The storage bucket. There is one on this machine, whatever the bucket's address. */
class FirebaseStorage internal constructor() {
    val reference: StorageReference
        get() = StorageReference(emptyList())
}

/** A file's place in the bucket. */
class StorageReference internal constructor(private val path: List<String>) {

    private val file: File
        get() = File(File(System.getProperty("java.io.tmpdir"), "shoppath-storage"), path.joinToString(File.separator) + File.separator + "blob")

    fun child(pathString: String): StorageReference =
        StorageReference(path + pathString.split('/').filter { it.isNotEmpty() })

    /** Writes [bytes] to this place's file, replacing what was there. */
    fun putBytes(bytes: ByteArray): UploadTask {
        // The bytes are written on the calling thread before the Task is returned, whereas
        // Firebase uploads in the background.
        val outcome = runCatching {
            file.parentFile?.mkdirs()
            file.writeBytes(bytes)
            UploadTask.TaskSnapshot()
        }
        return UploadTask(complete(outcome))
    }

    /** The file:// Uri of this place's file; fails when nothing was uploaded here. */
    val downloadUrl: Task<Uri>
        get() = complete(runCatching {
            // Firebase fails here with a StorageException (object not found), but this stub fails
            // with FileNotFoundException.
            if (!file.isFile) throw FileNotFoundException("Object does not exist at location: ${path.joinToString("/")}")
            Uri.fromFile(file)
        })

    private fun <T> complete(outcome: Result<T>): Task<T> {
        val source = TaskCompletionSource<T>()
        Handler(Looper.getMainLooper()).post {
            outcome.fold({ source.setResult(it) }, { source.setException(it as? Exception ?: Exception(it)) })
        }
        return source.task
    }
}

/** An upload: a Task that completes once the bytes are on disk. */
class UploadTask internal constructor(private val task: Task<TaskSnapshot>) : Task<UploadTask.TaskSnapshot>() {

    /** What a finished upload answers with. */
    class TaskSnapshot internal constructor()

    /**
     * This UploadTask only forwards to its inner Task: unlike Firebase's StorageTask, it can't be
     * paused or cancelled and reports no progress.
     */
    override fun isComplete() = task.isComplete
    override fun isSuccessful() = task.isSuccessful
    override fun isCanceled() = task.isCanceled
    override fun getResult(): TaskSnapshot = task.result
    override fun <X : Throwable?> getResult(type: Class<X>): TaskSnapshot = task.getResult(type)
    override fun getException(): Exception? = task.exception

    override fun addOnSuccessListener(listener: OnSuccessListener<in TaskSnapshot>) =
        apply { task.addOnSuccessListener(listener) }
    override fun addOnSuccessListener(activity: Activity, listener: OnSuccessListener<in TaskSnapshot>) =
        apply { task.addOnSuccessListener(activity, listener) }
    override fun addOnSuccessListener(executor: Executor, listener: OnSuccessListener<in TaskSnapshot>) =
        apply { task.addOnSuccessListener(executor, listener) }
    override fun addOnFailureListener(listener: OnFailureListener) =
        apply { task.addOnFailureListener(listener) }
    override fun addOnFailureListener(activity: Activity, listener: OnFailureListener) =
        apply { task.addOnFailureListener(activity, listener) }
    override fun addOnFailureListener(executor: Executor, listener: OnFailureListener) =
        apply { task.addOnFailureListener(executor, listener) }

    override fun <R> continueWithTask(continuation: Continuation<TaskSnapshot, Task<R>>): Task<R> =
        task.continueWithTask(continuation)
}
